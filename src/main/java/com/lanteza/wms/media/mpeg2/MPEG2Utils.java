package com.lanteza.wms.media.mpeg2;

public class MPEG2Utils
{
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len) { throw new UnsupportedOperationException("issue 4"); }
}
