package com.lanteza.wms.media.h264;

import com.lanteza.wms.amf.AMFPacket;

public class H264SEIMessages
{
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen) { throw new UnsupportedOperationException("issue 6"); }
	public boolean isModified() { throw new UnsupportedOperationException("issue 6"); }
	public void injectSEIMessages(AMFPacket packet, int nalLen) { throw new UnsupportedOperationException("issue 6"); }
}
