package com.lanteza.wms.media.h264;

import java.util.List;

/*
 * The first SPS and the PPSs of an AVCDecoderConfigurationRecord, each a NAL unit starting with its header byte.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
