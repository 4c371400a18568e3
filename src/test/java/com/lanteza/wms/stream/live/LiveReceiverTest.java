/*
 * Checks that the live receiver turns published tags into play packets, together with its timecode
 * bookkeeping, trimming, codec config lookup and readiness. publishSample republishes every tag of
 * the sample FLV and flushes, and assertPlaysTags compares each play packet to its tag: same data,
 * timecode shifted by the audio or video offset, sequence 1 upward, and the last video key frame
 * kept as the stream's key frame.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.TestHost.bytes;
import static org.junit.Assert.*;

import com.lanteza.wms.TestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveReceiverTest
{
	static List<AMFPacket> publishSample(MediaStream stream) throws IOException
	{
		// Each tag is published with its own type, timecode and data, then flushed so all of them
		// reach the play list.
		List<AMFPacket> tags = Server.readFLV(new File("sample/sample.flv"));
		for(AMFPacket tag : tags)
			Server.publish(stream, tag.getType(), tag.getAbsTimecode(), tag.getData());
		stream.flush();
		return tags;
	}

	static AMFPacket packet(long timecode)
	{
		AMFPacket packet = new AMFPacket(8, 0, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static void assertPlaysTags(MediaStream stream, int audioOffset, int videoOffset) throws IOException
	{
		List<AMFPacket> tags = publishSample(stream);
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(tags.size(), packets.size());
		AMFPacket keyFrame = null;
		for(int i=0;i<tags.size();i++)
		{
			AMFPacket tag = tags.get(i);
			AMFPacket packet = packets.get(i);
			assertArrayEquals(tag.getData(), packet.getData());
			// Audio (8) is shifted by audioOffset, video (9) by videoOffset, any other type not at
			// all.
			assertEquals(tag.getAbsTimecode() + (tag.getType() == 8 ? audioOffset : tag.getType() == 9 ? videoOffset : 0), packet.getAbsTimecode());
			assertEquals(i + 1, packet.getSeq());
			// A video tag whose first byte has 1 in its high nibble is a key frame; the last one
			// must be the stream's last key frame.
			if (tag.getType() == 9 && tag.getFirstByte() >> 4 == 1)
				keyFrame = packet;
		}
		assertSame(keyFrame, stream.getLastKeyFrame());
	}

	@Test
	public void licenceRefusesWithoutKey() throws Exception
	{
		// Built through createApplication rather than TestHost, so no licence key applies and
		// players get nothing.
		MediaStreamLive stream = Server.createStream(new MediaStreamLive(), Server.createApplication("target/content").getStreams(), "sample");
		publishSample(stream);
		assertEquals(0, stream.getPlayPackets().size());
	}

	@Test
	public void publishedChunksComeOutAsPlayPackets() throws Exception
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive(), "audioOffset=5", "videoOffset=7");
		assertPlaysTags(stream, 5, 7);
		assertEquals(stream.getLastPacket().getAbsTimecode(), stream.getLastPacketTC());
		// The sample's last video and audio timecodes, 1933 and 2130, plus the offsets.
		assertEquals(1933 + 7, stream.getLastReceivedVideoTC());
		assertEquals(2130 + 5, stream.getLastReceivedAudioTC());
		assertEquals(stream.getLastReceivedAudioTC(), stream.getLastFlushAudioTC());
		assertEquals(stream.getLastReceivedVideoTC(), stream.getLastSentVideoTC());
		assertEquals(0, stream.getLastReceivedDataTC());
		assertTrue(stream.getLastFlushTime() > 0);

		// A reset clears the packet count and sets the received timecodes and the flush time to
		// -1.
		stream.resetTimecodes();
		assertEquals(0, stream.getPacketCount());
		assertEquals(-1, stream.getLastReceivedVideoTC());
		assertEquals(-1, stream.getLastFlushTime());
		Server.publish(stream, 8, 0, bytes(0x2F, 1, 2));
		stream.flush();
		assertEquals(1, stream.getPacketCount());
		// Closing empties the stream and drops the key frame.
		stream.close();
		assertEquals(0, stream.getPacketCount());
		assertNull(stream.getLastKeyFrame());
	}

	@Test
	public void abstractStreamRunsOnTheReceiverItIsGiven() throws Exception
	{
		MediaStreamLiveAbstract stream = new MediaStreamLiveAbstract()
		{
			{
				// The instance initializer sets liveReceiver before createStream, so the stream
				// runs on this receiver.
				liveReceiver = new LiveReceiver();
			}
		};
		assertPlaysTags(Server.createStream(stream, TestHost.unlicensedStreams("target/content"), "test"), 0, 0);
	}

	@Test
	public void trimKeepsLatencyThenPacketsPerSecondAndPrunesConfigs() throws Exception
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive(), "maximumLiveLatency=500");
		publishSample(stream);
		List<AMFPacket> list = stream.getPlayPackets();
		// With a 500 ms limit the early tags are cut, and the first kept packet lies within 500 ms
		// of the last.
		assertTrue(list.get(0).getAbsTimecode() > 0);
		assertTrue(list.get(0).getAbsTimecode() >= stream.getLastPacketTC() - 500);

		// three trims in a row that remove nothing: the third keeps 10 packets per second of latency
		LiveReceiver receiver = new LiveReceiver();
		receiver.setMaximumLiveLatency(1000);
		receiver.setMaximumPacketsPerSecond(10);
		list = new ArrayList<AMFPacket>();
		for(int i=0;i<30;i++)
			list.add(packet(i * 10));
		receiver.trim(list);
		receiver.trim(list);
		assertEquals(30, list.size());
		receiver.trim(list);
		assertEquals(10, list.size());
		// Latency 1000 ms at 10 packets per second keeps ten packets; the newest ten run from 200
		// to 290.
		assertEquals(200, list.get(0).getAbsTimecode());

		// past 10 codec configs, those before the list's first packet go but the two last of them
		for(int i=0;i<12;i++)
			receiver.addAudioCodecConfigPacket(i * 1000, packet(i * 1000));
		// The list now starts at 9000: configs 0 to 8000 lie before it, all go but 7000 and 8000,
		// so index 0 is 7000.
		list.set(0, packet(9000));
		receiver.trim(list);
		assertEquals(7000, receiver.getAudioCodecConfigPacket(0).getAbsTimecode());
	}

	@Test
	public void codecConfigIsLookedUpByTimecode()
	{
		LiveReceiver receiver = new LiveReceiver();
		// With no configs stored, the lookup returns null.
		assertNull(receiver.getVideoCodecConfigPacket(100));
		receiver.addVideoCodecConfigPacket(100, packet(100));
		receiver.addVideoCodecConfigPacket(200, packet(200));
		assertEquals(200, receiver.getVideoCodecConfigPacket(200).getAbsTimecode());
		// The lookup returns the latest config at or before the timecode; 50 lies before every
		// config and still gets the first one, at 100.
		assertEquals(100, receiver.getVideoCodecConfigPacket(199).getAbsTimecode());
		assertEquals(100, receiver.getVideoCodecConfigPacket(50).getAbsTimecode());
	}

	@Test
	public void publishStreamIsReadyWhenTheCodecConfigsAreIn()
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive());
		// The arguments ask for audio and video configs; frames alone never satisfy them, though
		// they do when neither is required.
		assertFalse(stream.isPublishStreamReady(true, true));
		Server.publish(stream, 8, 0, bytes(0xAF, 1, 0x21));
		Server.publish(stream, 9, 0, bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0));
		assertFalse(stream.isPublishStreamReady(true, true));
		assertTrue(stream.isPublishStreamReady(false, false));
		Server.publish(stream, 8, 0, bytes(0xAF, 0, 0x12, 0x10));
		assertFalse(stream.isPublishStreamReady(true, true));
		Server.publish(stream, 9, 0, bytes(0x17, 0, 0, 0, 0, 1, 0x4D, 0, 0x1E, 0xFF, 0xE0, 0));
		assertTrue(stream.isPublishStreamReady(true, true));
	}
}
