package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class LiveStreamTranscoderFactory
{
	/*
	 * A transcoder of the definition's class, or null when it cannot be made.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderDef)
	{
		return (ILiveStreamTranscoder)MediaStreamMap.newInstance(liveStreamTranscoderDef.getClassName());
	}
}
