package com.lanteza.wms.media.mpeg2;

import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

/*
 * What an MPEG-2 video config says: the same fields as MPEG-4 Part 2's.
 */
public class MPEG2CodecConfigInfo extends MPEG4CodecConfigInfo
{
}
