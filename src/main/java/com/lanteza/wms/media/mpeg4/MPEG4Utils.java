package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;

public class MPEG4Utils
{
	// pixel aspect ratios of aspect_ratio_info 1..5 (0 is forbidden, 15 is extended_PAR)
	private static final int[] PAR_WIDTH = {0, 1, 12, 10, 16, 40};
	private static final int[] PAR_HEIGHT = {1, 1, 11, 11, 11, 33};

	/*
	 * MPEG-4 Part 2 decoder config: the visual object sequence's profile_and_level_indication
	 * (profile in the high four bits, level in the low four) and the first video object layer.
	 * Null when there is no video object layer; throws when it is cut short.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		int profileAndLevel = 0;
		int end = offset+len;
		for(int pos=offset;pos+4<end;pos++)
		{
			if (data[pos] != 0 || data[pos+1] != 0 || data[pos+2] != 1)
				continue;
			int code = data[pos+3] & 0xFF;
			if (code == 0xB0)
				profileAndLevel = data[pos+4] & 0xFF;
			else if (code >= 0x20 && code <= 0x2F)
			{
				MPEG4CodecConfigInfo info = decodeVOL(new BitReader(data, pos+4, end-pos-4));
				info.profile = profileAndLevel >> 4;
				info.level = profileAndLevel & 0x0F;
				return info;
			}
		}
		return null;
	}

	private static MPEG4CodecConfigInfo decodeVOL(BitReader bits)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		bits.read(9); // random_accessible_vol, video_object_type_indication
		int verid = 1;
		if (bits.read(1) == 1) // is_object_layer_identifier
		{
			verid = bits.read(4);
			bits.read(3);
		}
		int aspectRatioInfo = bits.read(4);
		int parWidth = aspectRatioInfo == 15 ? bits.read(8) : PAR_WIDTH[aspectRatioInfo];
		int parHeight = aspectRatioInfo == 15 ? bits.read(8) : PAR_HEIGHT[aspectRatioInfo];
		if (bits.read(1) == 1) // vol_control_parameters
		{
			bits.read(3); // chroma_format, low_delay
			if (bits.read(1) == 1) // vbv_parameters: 79 bits of bit rate, buffer size, occupancy and markers, skipped
				bits.read(79);
		}
		int shape = bits.read(2);
		if (shape == 3 && verid != 1)
			bits.read(4);
		bits.read(1);
		int resolution = bits.read(16);
		bits.read(1);
		if (bits.read(1) == 1) // fixed_vop_rate: the increment has as many bits as resolution-1 needs
			info.frameRate = (double)resolution / bits.read(Math.max(1, 32 - Integer.numberOfLeadingZeros(resolution-1)));
		if (shape == 0) // rectangular
		{
			bits.read(1);
			info.frameWidth = bits.read(13);
			bits.read(1);
			info.frameHeight = bits.read(13);
		}
		info.displayWidth = info.frameWidth * parWidth / parHeight;
		info.displayHeight = info.frameHeight;
		return info;
	}
}
