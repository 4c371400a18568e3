/*
 * Checks the runners that feed a live stream's packets to an HTTP packetizer, a transcoder and a
 * DVR recorder. In each case the stream's stored codec config is handed on first, as a copy
 * carrying the first frame's timecode, followed by the frames in order. tags caches the sample FLV
 * for all tests of the class, and assertConfigThenFrame checks a config copy followed by its
 * frame. Packetizer and recorder are fed after publish returns, so the tests wait on a condition
 * before asserting.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.wms.TestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.dvr.LiveStreamDvrRecorder;
import com.lanteza.wms.httpstreamer.LiveStreamPacketizerHTTP;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamRunnersTest
{
	// the sample's tags: 0 onMetaData, 1 H.264 config, 2 AAC config, 3 key frame, 5 AAC frame
	static List<AMFPacket> tags = null;

	static AMFPacket tag(int index) throws Exception
	{
		if (tags == null)
			tags = Server.readFLV(new File("sample/sample.flv"));
		return tags.get(index);
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// the codec config handed on before the first frame: a copy with the frame's timecode
	static void assertConfigThenFrame(List<AMFPacket> packets, int index, AMFPacket config, AMFPacket frame)
	{
		assertArrayEquals(config.getData(), packets.get(index).getData());
		assertEquals(frame.getAbsTimecode(), packets.get(index).getAbsTimecode());
		assertArrayEquals(frame.getData(), packets.get(index + 1).getData());
	}

	@Test
	public void packetizerGetsTheConfigsThenThePacketsInOrder() throws Exception
	{
		final MediaStreamMap streams = TestHost.unlicensedStreams("target/content");
		// This item carries excluded=true; it and the others named after httpstreamer in the
		// property never get a packetizer.
		LiveStreamPacketizerItem excluded = new LiveStreamPacketizerItem("excluded", LiveStreamPacketizerHTTP.class.getName(), false);
		excluded.getProperties().setProperty("excluded", "true");
		streams.getVHost().getLiveStreamPacketizerList().put("excluded", excluded);
		streams.getVHost().getLiveStreamPacketizerList().put("repeater", new LiveStreamPacketizerItem("repeater", LiveStreamPacketizerHTTP.class.getName(), true));
		// The list holds a space after a comma and an undefined name; only httpstreamer is
		// created, as the null checks below show.
		MediaStreamLive stream = Server.createStream(new MediaStreamLive(), streams, "test", "liveStreamPacketizers=httpstreamer, excluded,repeater,undefined");
		stream.addAudioCodecConfigPacket(0, tag(2));
		stream.addVideoCodecConfigPacket(0, tag(1));
		Server.publish(stream, 8, 110, tag(5).getData());
		Server.publish(stream, 9, 120, tag(3).getData());

		// Waits until the packetizer exists and holds its four packets: two configs and two
		// frames.
		TestHost.waitFor(() -> streams.getLiveStreamPacketizer("test", "httpstreamer", false) != null && ((LiveStreamPacketizerHTTP)streams.getLiveStreamPacketizer("test", "httpstreamer", false)).getPackets().size() == 4);
		final LiveStreamPacketizerHTTP packetizer = (LiveStreamPacketizerHTTP)stream.getLiveStreamPacketizer("httpstreamer");
		assertSame(stream, packetizer.getStartStream());
		List<AMFPacket> packets = packetizer.getPackets();
		// The audio config copy takes the audio frame's timecode 110; the video config then
		// precedes the key frame.
		assertConfigThenFrame(packets, 0, tag(2), packets.get(1));
		assertEquals(110, packets.get(1).getAbsTimecode());
		assertConfigThenFrame(packets, 2, tag(1), packets.get(3));
		assertArrayEquals(tag(3).getData(), packets.get(3).getData());

		stream.resetTimecodes();
		// The reset reaches the packetizer once.
		TestHost.waitFor(() -> packetizer.getResetCount() == 1);
		assertEquals(1, packetizer.getResetCount());
		for(String name : new String[] {"excluded", "repeater", "undefined"})
			assertNull(streams.getLiveStreamPacketizer("test", name, false));
	}

	@Test
	public void transcoderRunnerFeedsALicensedTranscoder() throws Exception
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive());
		final LiveStreamTranscoder transcoder = new LiveStreamTranscoder();
		new LicenseCounter().acceptConnection(transcoder.getLicenseHolder(), new byte[0]);
		stream.putLiveStreamTranscoder("transcoder", transcoder);
		stream.addAudioCodecConfigPacket(0, tag(2));
		LiveStreamTranscoderRunner runner = new LiveStreamTranscoderRunner(stream, new ThreadPool());
		// The runner gets a mutable HashMap copy of the one-entry map.
		runner.setLiveStreamTranscoders(new HashMap<String, ILiveStreamTranscoder>(Collections.singletonMap("transcoder", (ILiveStreamTranscoder)transcoder)));

		AMFPacket aac = packet(8, 110, tag(5).getData());
		AMFPacket mp3 = packet(8, 140, TestHost.bytes(0x2F, 0xFF, 0xF3));
		// Order: metadata, an AAC frame, an MP3 frame, then close and shutdown; the test then
		// waits for the transcoder to shut down.
		runner.handleOnMetadata(tag(0), 0, true);
		runner.handlePacket(aac);
		runner.handlePacket(mp3);
		runner.close();
		runner.shutdown();
		TestHost.waitFor(() -> transcoder.isShutdown());

		assertSame(tag(0), transcoder.getMetadataPackets().get(0));
		List<AMFPacket> packets = transcoder.getPackets();
		// Three packets: the AAC config copy, the AAC frame, and the MP3 frame passed on as the
		// same object.
		assertEquals(3, packets.size());
		assertConfigThenFrame(packets, 0, tag(2), aac);
		assertSame(mp3, packets.get(2));
		// the codec changed from AAC to MP3
		assertEquals(1, transcoder.getResetCount());
		assertTrue(transcoder.isClosed());
	}

	@Test
	public void dvrRunnerFeedsALicensedRecorderUntilClosed() throws Exception
	{
		final MediaStreamMap streams = TestHost.unlicensedStreams("target/content");
		MediaStreamLive stream = Server.createStream(new MediaStreamLive(), streams, "test");
		// true creates and registers the recorder; the later lookups with false only find it, and
		// find nothing once the runner is closed.
		LiveStreamDvrRecorder recorder = (LiveStreamDvrRecorder)streams.getDvrRecorder("test", "dvr", true);
		new LicenseCounter().acceptConnection(recorder.getLicenseHolder(), new byte[0]);
		stream.putDvrRecorder("dvr", recorder);
		stream.addVideoCodecConfigPacket(0, tag(1));
		LiveStreamDvrRunner runner = new LiveStreamDvrRunner(stream, new ThreadPool());
		runner.setLiveStreamDvrs(new HashMap<String, ILiveStreamDvrRecorder>(Collections.singletonMap("dvr", (ILiveStreamDvrRecorder)recorder)));

		AMFPacket keyFrame = packet(9, 66, tag(3).getData());
		runner.handlePacket(keyFrame);
		runner.close();
		TestHost.waitFor(() -> streams.getDvrRecorder("test", "dvr", false) == null);

		assertNull(streams.getDvrRecorder("test", "dvr", false));
		assertSame(stream, recorder.getStream());
		assertEquals(1, recorder.getResetCount());
		// The video config copy and the key frame; the recorder is reset once on the way.
		assertEquals(2, recorder.getPackets().size());
		assertConfigThenFrame(recorder.getPackets(), 0, tag(1), keyFrame);
	}
}
