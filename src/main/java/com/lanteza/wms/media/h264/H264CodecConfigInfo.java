/*
 * Results of decodeAVCC; nalUnitLen defaults to 4, and frameRate stays 0 without VUI timing info.
 */
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
}
