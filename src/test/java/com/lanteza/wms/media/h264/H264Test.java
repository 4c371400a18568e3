/*
 * Exercises H.264 handling on a live stream: codec info taken from an SPS, rewriting of frame
 * bodies under the fixNalMix, fixFrameTypes and repackCodecConfig properties, SEI listeners, and
 * H264Utils helpers called directly. play publishes the AVC config at timecode 0 and the given
 * frames 40 ms apart, flushes, and returns the hex of the video bodies players get. Expected
 * bodies are compared with the returned list's toString form, so brackets and ", " separators are
 * part of each expected string.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.TestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.stream.live.MediaStreamLive;

public class H264Test
{
	// x264 main profile 640x360 25 fps: SPS 640x368 cropped by 8 lines, VUI timing 1/50 (with an emulation prevention byte)
	static final String SPS = "674d401eeca05017fcb808800000030080000019078b16cb";
	static final String AVCC = "014d401effe10018" + SPS + "01000568ebe3cb20";
	static final String IDR = "0000000565888400ff";
	static final String P = "00000005419a0211ff";

	static String hex(byte[] b)
	{
		// Lower case so the result matches the hex literals in the assertions.
		return BufferUtils.encodeHexString(b).toLowerCase();
	}

	// publishes the AVC config and the frames; the bodies players get, config excluded
	static List<String> play(MediaStreamLive stream, String... frames)
	{
		Server.publish(stream, 9, 0, TestHost.hex("1700000000" + AVCC));
		for(int i=0;i<frames.length;i++)
			Server.publish(stream, 9, 40*(i+1), TestHost.hex(frames[i]));
		// The flush comes before reading so that packets the stream still holds reach the play
		// list.
		stream.flush();
		List<String> bodies = new ArrayList<String>();
		// Only video packets whose second byte is 1 are kept, which leaves out the config packet.
		for(AMFPacket packet : stream.getPlayPackets())
			if (packet.getType() == 9 && packet.getSecondByte() == 1)
				bodies.add(hex(packet.getData()));
		return bodies;
	}

	static List<String> play(String property, String... frames)
	{
		return play(TestHost.stream(new MediaStreamLive(), property), frames);
	}

	@Test
	public void codecInfoFromSPSWithCroppingAndTiming()
	{
		final List<MediaCodecInfoVideo> infos = new ArrayList<MediaCodecInfoVideo>();
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive(), "fixNalMix=false");
		stream.addClientListener(new IMediaStreamActionNotify()
		{
			public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfo)
			{
			}

			public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfo)
			{
				infos.add(codecInfo);
			}

			public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
			{
			}
		});
		play(stream);
		// a truncated config: no info
		Server.publish(stream, 9, 80, TestHost.hex("1700000000014d401effe10018674d40"));
		assertEquals(1, infos.size());
		MediaCodecInfoVideo info = infos.get(0);
		assertEquals(7, info.getCodecId());
		assertEquals(77, info.getVideoProfile());
		assertEquals(30, info.getVideoLevel());
		assertEquals(640, info.getVideoWidth());
		// Coded height is 368; the display height of 360 comes from the SPS's 8-line cropping.
		assertEquals(368, info.getVideoHeight());
		assertEquals(640, info.getDisplayWidth());
		assertEquals(360, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.001);
		assertEquals(AVCC, hex(info.getCodecConfig()));
	}

	@Test
	public void startCodesInOneLengthField()
	{
		// Even with fixNalMix=false, a unit whose one length field holds start codes comes out
		// split into separately length-prefixed units.
		assertEquals("[17010000000000000209100000000565888400ff]",
				play("fixNalMix=false", "17010000000000000f0000000109100000000165888400ff").toString());
	}

	@Test
	public void fixNalMix()
	{
		assertEquals("[17010000000000000209100000000267420000000565888400ff]",
				play("fixNalMix=true", "170100000000000002091000000167420000000165888400ff").toString());
	}

	@Test
	public void fixFrameTypes()
	{
		// The frame-type nibble follows the NAL units: the P slice sent as a key frame (1) becomes
		// 2, the IDR sent as an inter frame (2) becomes 1.
		assertEquals("[2701000000" + P + ", 1701000000" + IDR + "]", play("fixFrameTypes=true", "1701000000" + P, "2701000000" + IDR).toString());
	}

	@Test
	public void repackCodecConfig()
	{
		// The key frame gains the SPS and PPS from AVCC, each with a four-byte length, ahead of
		// its IDR; the inter frame also gains a leading unit.
		assertEquals("[1701000000000000020910" + "00000018" + SPS + "0000000568ebe3cb20" + IDR + ", 2701000000000000020930" + P + "]",
				play("repackCodecConfig=true", "1701000000" + IDR, "2701000000" + P).toString());
	}

	@Test
	public void seiListenerReadsAndAddsMessages()
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive(), "fixNalMix=false");
		final List<String> seen = new ArrayList<String>();
		stream.addVideoH264SEIListener(new IMediaStreamH264SEINotify()
		{
			public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages msgs)
			{
				for(int i=0;i<msgs.size();i++)
					seen.add(msgs.getPayloadType(i) + ":" + hex(msgs.getPayload(i)));
				// Adds a message to each frame the listener sees; only the first frame has an SEI
				// unit to hold it, so the second body stays unchanged.
				msgs.addMessage(5, TestHost.hex("000002"));
			}
		});
		// a user_data_unregistered (5) message whose payload 00 00 01 ab needs an emulation prevention byte
		List<String> bodies = play(stream, "1701000000" + "0000000906050400000301ab80" + IDR, "2701000000" + P);
		assertEquals("[5:000001ab]", seen.toString());
		// The SEI unit's length grows from 9 to 15 bytes to hold the added message.
		assertEquals("[1701000000" + "0000000f06050400000301ab05030000030280" + IDR + ", 2701000000" + P + "]", bodies.toString());
	}

	@Test
	public void nalMixEdgeCases()
	{
		// 4-byte and 3-byte start codes between length-prefixed units
		assertEquals("170100000000000002091000000002674200000003419a02000000026801",
				hex(H264Utils.fixH264VideoNALLenStartcodeMix(TestHost.hex("17010000000000000109100000016742" + "00000003419a020000016801"), 5, 23, 3)));
		// a 300-byte unit's length (00 00 01 2c) is no 3-byte start code
		byte[] frame = new byte[304];
		frame[2] = 1;
		frame[3] = 0x2c;
		frame[4] = 0x41;
		assertEquals(hex(frame), hex(H264Utils.fixH264VideoNALLenStartcodeMix(frame, 0, 304, 3)));
	}

	@Test
	public void frameTypeFromNALUnits()
	{
		// IDR after a disposable slice; reference slice after a disposable one; disposable only; SEI only (no slice)
		assertEquals(1, H264Utils.extractFrameType(TestHost.hex("0000000201aa" + IDR), 0, 15, 4));
		assertEquals(2, H264Utils.extractFrameType(TestHost.hex("0201aa02419a"), 0, 6, 1));
		assertEquals(3, H264Utils.extractFrameType(TestHost.hex("000201aa"), 0, 4, 2));
		assertEquals(-1, H264Utils.extractFrameType(TestHost.hex("000000020605"), 0, 6, 4));
	}
}
