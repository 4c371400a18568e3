package com.lanteza.wms.media.h264;

public class H264Utils
{
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset) { throw new UnsupportedOperationException("issue 4"); }
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len) { throw new UnsupportedOperationException("issue 6"); }
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int mode) { throw new UnsupportedOperationException("issue 6"); }
	public static int extractFrameType(byte[] data, int offset, int len, int nalLen) { throw new UnsupportedOperationException("issue 6"); }
}
