package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;

public class AACUtils
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/*
	 * An AudioSpecificConfig from offset to the end of data; throws when it is cut short.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		// Example: config bytes 12 10 read as object type 2, rate index 4 (44100), 2 channels and
		// frame flag 0, which gives 1024 samples.
		BitReader bits = new BitReader(data, offset, data.length-offset);
		AACFrame frame = new AACFrame();
		frame.profileObjectType = bits.read(5);
		if (frame.profileObjectType == 31)
			frame.profileObjectType = 32 + bits.read(6);
		int index = bits.read(4);
		// Index 15 means the rate follows in 24 bits. Index 13 or 14 lies past the table's end and
		// throws.
		frame.sampleRate = index == 15 ? bits.read(24) : SAMPLE_RATES[index];
		int channelConfig = bits.read(4);
		// Channel configuration 7 stands for 8 channels; any other value is taken as the count.
		frame.channels = channelConfig == 7 ? 8 : channelConfig;
		if (frame.profileObjectType == 5 || frame.profileObjectType == 29)
		{
			// explicit SBR or PS: the extension's rate, then the core's object type and config
			if (bits.read(4) == 15)
				bits.read(24);
			frame.profileObjectType = bits.read(5);
		}
		frame.sampleCount = bits.read(1) == 1 ? 960 : 1024; // frameLengthFlag
		return frame;
	}
}
