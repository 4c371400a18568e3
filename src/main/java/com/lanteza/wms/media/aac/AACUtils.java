package com.lanteza.wms.media.aac;

public class AACUtils
{
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset) { throw new UnsupportedOperationException("issue 4"); }
}
