/*
 * Checks that the live packet sorter releases packets in timecode order, and each only once its
 * window has passed since arrival. The first test goes through a stream set up with sortPackets
 * and a 100 ms window and waits in real time; the second drives LiveReceiverPacketSorter directly
 * with explicit clock values, so it needs no waiting.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.TestHost.bytes;
import static org.junit.Assert.*;

import com.lanteza.wms.TestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.server.Server;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	@Test
	public void sortedPacketsComeOutInTimecodeOrder() throws Exception
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive(), "sortPackets=true", "sortWindow=100");
		Server.publish(stream, 9, 40, bytes(0x22, 0));
		Server.publish(stream, 8, 20, bytes(0x1F, 0));
		Server.publish(stream, 9, 0, bytes(0x12, 0));
		Server.publish(stream, 8, 20, bytes(0x1F, 1));
		// Waiting past the 100 ms window makes all four packets old enough to release.
		Thread.sleep(150);
		// a data packet flushes; it is younger than the window and waits
		Server.publish(stream, 18, 10, bytes(5));
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(4, packets.size());
		long[] timecodes = {0, 20, 20, 40};
		for(int i=0;i<4;i++)
		{
			assertEquals(timecodes[i], packets.get(i).getAbsTimecode());
			// Sequence numbers follow the sorted order, 1 to 4, not the order of arrival.
			assertEquals(i + 1, packets.get(i).getSeq());
		}
		// The two audio packets at 20 keep their arrival order: the one with data byte 0 comes
		// first.
		assertEquals(0, packets.get(1).getData()[1]);
		assertSame(packets.get(0), stream.getLastKeyFrame());

		Thread.sleep(150);
		Server.publish(stream, 18, 60, bytes(5));
		// After a second wait the data packet at 10 comes out, while the one at 60 is still too
		// young; that makes five packets.
		assertEquals(10, stream.getLastPacket().getAbsTimecode());
		assertEquals(5, stream.getPacketCount());
	}

	@Test
	public void packetsWaitForTheirWindowAndComeOutOnce()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket audio = new AMFPacket(8, 0, 0);
		AMFPacket video = new AMFPacket(9, 0, 0);
		sorter.addAudio(audio, 1000);
		sorter.addVideo(video, 1060);
		// The second argument of add is the arrival time: a packet comes out once arrival plus
		// window reaches now, so 1000 + 50 = 1050 releases the audio and 1049 does not.
		assertEquals(0, sorter.getPackets(1049, 50).size());
		assertEquals(audio, sorter.getPackets(1050, 50).get(0));
		// The video, arriving at 1060, comes out here, and a later call returns nothing more.
		List packets = sorter.getPackets(2000, 50);
		assertEquals(1, packets.size());
		assertEquals(video, packets.get(0));
		assertEquals(0, sorter.getPackets(3000, 50).size());
	}
}
