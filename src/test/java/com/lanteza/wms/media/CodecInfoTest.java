/*
 * Checks that audio and video tags published to a live stream reach client listeners as codec info
 * objects, with fields parsed from each codec's config. Each publish call builds a fresh stream,
 * but every listener appends to the one infos list, so an index into infos follows the order of
 * publish calls within a test. audio and video flatten one entry into a space-separated string so
 * a whole info is checked in one assertion. Cut-short configs must produce no info at all.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.lanteza.wms.TestHost.hex;

import com.lanteza.wms.TestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CodecInfoTest
{
	// WebM TrackEntry elements as ffmpeg (libvpx, libopus) writes them
	private static final String VP8_TRACK = "ae0100000000000040d7810173c588fbfdf9c934e1dd009c810022b59c83756e648881008685565f56503883810123e3838401fca055e091b0820140ba81b49a810255b08455b98101";
	private static final String OPUS_TRACK = "ae010000000000005cd7810173c588889b39e64de5fb889c810022b59c83756e648881008686415f4f50555356aa83632ea056bb8404c4b400838102e1919f8102b58840e77000000000006264811063a2934f707573486561640102380180bb0000000000";
	// MPEG-4 Part 2 (Xvid, 352x288 25 fps) and MPEG-2 (ffmpeg, 720x576 4:3 25 fps) configs
	private static final String XVID = "000001b003000001b509000001000000012000bc0406c400670c2c1090518f";
	private static final String MPEG2 = "000001b32d024023ffffe018000001b5148a00010000";

	/**
	 * JUnit 4 makes a new instance for each test method, so this list starts empty in every test.
	 */
	private List<Object> infos = new ArrayList<Object>();

	// a new stream with a listener, the tags (hex) published to it in turn
	private void publish(int type, String... tags)
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive());
		stream.addClientListener(new IMediaStreamActionNotify()
		{
			public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfo)
			{
				infos.add(codecInfo);
			}

			public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfo)
			{
				infos.add(codecInfo);
			}

			public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
			{
			}
		});
		// Tags go out 40 ms apart: timecodes 0, 40, 80 and so on.
		for(int i=0;i<tags.length;i++)
			Server.publish(stream, type, i*40, hex(tags[i]));
	}

	private String audio(int i)
	{
		MediaCodecInfoAudio a = (MediaCodecInfoAudio)infos.get(i);
		// Fields in order: codec id, audio object type, samples per frame, channels, sample
		// frequency, e.g. "10 2 1024 2 44100".
		return a.getCodecId()+" "+a.getAudioObjectType()+" "+a.getAudioSamplesPerFrame()+" "+a.getAudioChannels()+" "+a.getAudioSampleFrequency();
	}

	private String video(int i)
	{
		MediaCodecInfoVideo v = (MediaCodecInfoVideo)infos.get(i);
		// Fields in order: codec id, profile, level, coded size, display size, frame rate; the
		// rate is a double, so 25 prints as "25.0".
		return v.getCodecId()+" "+v.getVideoProfile()+" "+v.getVideoLevel()+" "+v.getVideoWidth()+"x"+v.getVideoHeight()+" "+v.getDisplayWidth()+"x"+v.getDisplayHeight()+" "+v.getFrameRate();
	}

	@Test
	public void audioCodecInfo()
	{
		publish(8, "af001210");
		publish(8, "2afff340c40013", "2afff340c40013"); // MP3 (LAME), MPEG-2 layer III 22.05 kHz mono
		publish(8, "6200", "6200"); // Nellymoser: the codec id only, once
		// Five tags give three infos: within one stream, a repeat of an identical tag adds no
		// second info.
		assertEquals(3, infos.size());
		assertEquals("10 2 1024 2 44100", audio(0));
		assertArrayEquals(hex("1210"), ((MediaCodecInfoAudio)infos.get(0)).getCodecConfig());
		assertEquals("2 34 576 1 22050", audio(1));
		// With only a codec id known, every other field stays 0.
		assertEquals("6 0 0 0 0", audio(2));
	}

	@Test
	public void videoCodecInfo()
	{
		publish(9, "1a00000000" + XVID);
		publish(9, "1b00000000" + MPEG2);
		publish(9, "1200", "1200"); // Sorenson H.263: the codec id only, once
		assertEquals(3, infos.size());
		assertEquals("10 0 3 352x288 352x288 25.0", video(0));
		assertArrayEquals(hex(XVID), ((MediaCodecInfoVideo)infos.get(0)).getCodecConfig());
		// Display width 768 differs from the coded 720, so the display size is derived separately
		// from the coded size.
		assertEquals("11 4 8 720x576 768x576 25.0", video(1));
		assertEquals("2 0 0 0x0 0x0 0.0", video(2));
	}

	@Test
	public void webmTrackEntries()
	{
		publish(9, "1800000000" + VP8_TRACK);
		publish(8, "9f00" + OPUS_TRACK);
		// Video is published first here, so it sits at index 0 and the Opus audio at index 1.
		assertEquals("8 0 0 320x180 320x180 0.0", video(0));
		assertEquals("9 0 0 2 48000", audio(1));
		// The codec config is only a run of bytes from inside the track entry, not the whole
		// entry.
		assertArrayEquals(hex("4f707573486561640102380180bb0000000000"), ((MediaCodecInfoAudio)infos.get(1)).getCodecConfig());
	}

	@Test
	public void truncatedConfigs()
	{
		publish(8, "af0012");
		// Keeping 50 hex digits leaves 25 of the config's bytes.
		publish(9, "1a00000000" + XVID.substring(0, 50));
		publish(9, "1b00000000" + MPEG2.substring(0, 12));
		publish(8, "9f00" + OPUS_TRACK.substring(0, 100));
		// Not one of the four cut-short configs produces a listener call.
		assertEquals(0, infos.size());
	}
}
