/*
 * A host's transcoder, packetizer and DVR recorder definitions, plus a handler thread pool and a
 * general one; MediaStreamMap reads the packetizer and recorder lists here.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;

public interface IVHost
{
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public DvrRecorderList getDvrRecorderList();
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getThreadPool();
}
