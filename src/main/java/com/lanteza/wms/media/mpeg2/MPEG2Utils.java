package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.BitReader;

public class MPEG2Utils
{
	private static final double[] FRAME_RATES = {0, 24000/1001.0, 24, 25, 30000/1001.0, 30, 50, 60000/1001.0, 60};
	// display aspect ratios of aspect_ratio_information 2..4 (1 is square samples)
	private static final int[] DAR_WIDTH = {0, 0, 4, 16, 221};
	private static final int[] DAR_HEIGHT = {1, 1, 3, 9, 100};

	/*
	 * MPEG-2 video config: the sequence header, and profile and level from the sequence extension
	 * when present. Null when there is no sequence header; throws when it is cut short.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		MPEG2CodecConfigInfo info = null;
		int end = offset+len;
		for(int pos=offset;pos+4<end;pos++)
		{
			if (data[pos] != 0 || data[pos+1] != 0 || data[pos+2] != 1)
				continue;
			int code = data[pos+3] & 0xFF;
			BitReader bits = new BitReader(data, pos+4, end-pos-4);
			if (code == 0xB3)
			{
				info = new MPEG2CodecConfigInfo();
				info.frameWidth = bits.read(12);
				info.frameHeight = bits.read(12);
				int aspectRatio = bits.read(4);
				info.frameRate = FRAME_RATES[bits.read(4)];
				info.displayWidth = aspectRatio < 2 ? info.frameWidth : info.frameHeight * DAR_WIDTH[aspectRatio] / DAR_HEIGHT[aspectRatio];
				info.displayHeight = info.frameHeight;
			}
			else if (code == 0xB5 && info != null && bits.read(4) == 1) // sequence extension
			{
				bits.read(1); // escape bit
				info.profile = bits.read(3);
				info.level = bits.read(4);
				break;
			}
		}
		return info;
	}
}
