package com.lanteza.wms.media.mpeg4;

public class MPEG4Utils
{
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len) { throw new UnsupportedOperationException("issue 4"); }
}
