/*
 * In-memory virtual host. Its three definition lists start empty and can be filled through the
 * maps its getters return, because the getters hand out the held objects themselves. The two
 * thread pools are separate instances, each with no limit on its thread count.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;

/*
 * A virtual host: the packetizer, transcoder and DVR recorder definitions and two thread pools.
 */
public class VHost implements IVHost
{
	/**
	 * Created once per VHost and never replaced, so every caller sees the same map.
	 */
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Two separate pools, so work on one does not take threads from the other.
	 */
	private ThreadPool handlerThreadPool = new ThreadPool();
	private ThreadPool threadPool = new ThreadPool();

	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}
}
