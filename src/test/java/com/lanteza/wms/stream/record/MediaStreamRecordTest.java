/*
 * Checks that a recording live stream writes published tags to an FLV file even though the live
 * side has no licence and players get nothing. tags reads the file back as "type@timecode" pairs.
 * The tests cover data packets being left out by property, a stream name that points outside the
 * folder, timecodes wider than 24 bits, and a timeline that keeps rising across resets.
 */
package com.lanteza.wms.stream.record;

import static com.lanteza.wms.TestHost.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class MediaStreamRecordTest
{
	// the real licence refuses the live side: the record still writes
	private static MediaStreamLiveRecord stream(String name, String... props)
	{
		// The application under target/rec has no licence key, so only the recording side works.
		return Server.createStream(new MediaStreamLiveRecord(), Server.createApplication("target/rec").getStreams(), name, props);
	}

	private static String tags(MediaStreamLiveRecord stream) throws Exception
	{
		String ret = "";
		for(AMFPacket tag : Server.readFLV(stream.getRecordFile()))
			ret += tag.getType() + "@" + tag.getAbsTimecode() + " ";
		return ret.trim();
	}

	@Test
	public void recordsPublishedTagsToFLV() throws Exception
	{
		MediaStreamLiveRecord stream = stream("rec");
		byte[] video = new byte[300];
		video[0] = 0x17;
		video[299] = 7;
		Server.publish(stream, 18, 0, bytes(2, 0, 1, 'x'));
		Server.publish(stream, 9, 0, video);
		Server.publish(stream, 8, 23, bytes(0xAF, 1, 0x21));
		Server.publish(stream, 9, 0x1234567, bytes(0x27, 1)); // timecode beyond 24 bits
		assertEquals(0, stream.getPlayPackets().size());
		stream.close();
		List<AMFPacket> tags = Server.readFLV(stream.getRecordFile());
		// 0x1234567 is read back whole as 19088743.
		assertEquals("18@0 9@0 8@23 9@19088743", tags(stream));
		assertArrayEquals(video, tags.get(1).getData());
		assertArrayEquals(bytes(0xAF, 1, 0x21), tags.get(2).getData());

		// recordDataPackets=false leaves the type 18 tag out of the file.
		stream = stream("nodata", "recordDataPackets=false");
		Server.publish(stream, 18, 0, bytes(2, 0, 1, 'x'));
		Server.publish(stream, 8, 5, bytes(0xAF, 1, 0x21));
		stream.close();
		assertEquals("8@5", tags(stream));

		// Deleted first so a file left over from an earlier run cannot pass the check.
		new File("target/escaped.flv").delete();
		stream = stream("../escaped");
		Server.publish(stream, 8, 5, bytes(0xAF, 1, 0x21));
		stream.close();
		assertFalse(new File("target/escaped.flv").exists());
	}

	@Test
	public void resetKeepsTheRecordedTimelineRising() throws Exception
	{
		MediaStreamLiveRecord stream = stream("reset");
		// -1 marks a reset between publishes.
		long[] tcs = {0, 40, 80, -1, 0, 40, -1, 0};
		for(long tc : tcs)
		{
			if (tc < 0)
				stream.resetTimecodes();
			else
				Server.publish(stream, 9, tc, bytes(0x27, 1));
		}
		// After each reset the first packet takes the last recorded timecode and later ones keep
		// their spacing: 80 then 120, and 120 again after the second reset.
		stream.trim();
		assertEquals("9@0 9@40 9@80 9@80 9@120 9@120", tags(stream));
		stream.close();
	}
}
