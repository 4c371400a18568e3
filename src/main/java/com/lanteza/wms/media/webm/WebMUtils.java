package com.lanteza.wms.media.webm;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * A Matroska TrackEntry element (EBML) as the codec info of a WebM audio (9) or video (8) stream.
 */
public class WebMUtils
{
	private static final int TRACK_ENTRY = 0xAE;
	private static final int CODEC_ID = 0x86;
	private static final int CODEC_PRIVATE = 0x63A2;
	private static final int VIDEO = 0xE0;
	private static final int PIXEL_WIDTH = 0xB0;
	private static final int PIXEL_HEIGHT = 0xBA;
	private static final int DISPLAY_WIDTH = 0x54B0;
	private static final int DISPLAY_HEIGHT = 0x54BA;
	private static final int AUDIO = 0xE1;
	private static final int SAMPLING_FREQUENCY = 0xB5;
	private static final int CHANNELS = 0x9F;

	/*
	 * Null when the track's CodecID is not an audio codec; throws when the element is cut short.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int len)
	{
		Map<Integer, byte[]> track = readTrack(data, offset, len, "A_");
		if (track == null)
			return null;
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(9);
		info.setCodecConfig(track.get(CODEC_PRIVATE));
		byte[] frequency = track.get(SAMPLING_FREQUENCY); // a 4 or 8 byte float, 8000 when absent
		if (frequency == null)
			info.setAudioSampleFrequency(8000);
		else if (frequency.length == 4)
			info.setAudioSampleFrequency((int)Float.intBitsToFloat((int)BufferUtils.byteArrayToLong(frequency, 0, 4)));
		else
			info.setAudioSampleFrequency((int)Double.longBitsToDouble(BufferUtils.byteArrayToLong(frequency, 0, 8)));
		info.setAudioChannels((int)uint(track, CHANNELS, 1));
		return info;
	}

	/*
	 * Null when the track's CodecID is not a video codec; throws when the element is cut short.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int len)
	{
		Map<Integer, byte[]> track = readTrack(data, offset, len, "V_");
		if (track == null)
			return null;
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(8);
		info.setCodecConfig(track.get(CODEC_PRIVATE));
		info.setVideoWidth((int)uint(track, PIXEL_WIDTH, 0));
		info.setVideoHeight((int)uint(track, PIXEL_HEIGHT, 0));
		info.setDisplayWidth((int)uint(track, DISPLAY_WIDTH, info.getVideoWidth()));
		info.setDisplayHeight((int)uint(track, DISPLAY_HEIGHT, info.getVideoHeight()));
		return info;
	}

	// the track's elements by id, null when its CodecID does not start with the prefix
	private static Map<Integer, byte[]> readTrack(byte[] data, int offset, int len, String codecPrefix)
	{
		Map<Integer, byte[]> track = new HashMap<Integer, byte[]>();
		readElements(data, offset, offset+len, track);
		return new String(track.get(CODEC_ID), StandardCharsets.US_ASCII).startsWith(codecPrefix) ? track : null;
	}

	/*
	 * The elements from pos to end by id, going into TrackEntry, Video and Audio (their children's ids do not clash).
	 */
	private static void readElements(byte[] data, int pos, int end, Map<Integer, byte[]> elements)
	{
		while(pos < end)
		{
			int idLen = vintLength(data[pos]);
			int id = (int)BufferUtils.byteArrayToLong(data, pos, idLen);
			pos += idLen;
			int sizeLen = vintLength(data[pos]);
			long size = BufferUtils.byteArrayToLong(data, pos, sizeLen) & ((1L << (7*sizeLen)) - 1);
			pos += sizeLen;
			if (size > end-pos)
				throw new IndexOutOfBoundsException("EBML element past the end of the data");
			if (id == TRACK_ENTRY || id == VIDEO || id == AUDIO)
				readElements(data, pos, pos+(int)size, elements);
			else
				elements.put(id, Arrays.copyOfRange(data, pos, pos+(int)size));
			pos += (int)size;
		}
	}

	// an EBML variable length integer is as many bytes long as its first byte has leading zeros, plus one
	private static int vintLength(byte first)
	{
		return Integer.numberOfLeadingZeros(first & 0xFF) - 23;
	}

	private static long uint(Map<Integer, byte[]> elements, int id, long defaultValue)
	{
		byte[] value = elements.get(id);
		return value == null ? defaultValue : BufferUtils.byteArrayToLong(value, 0, value.length);
	}
}
