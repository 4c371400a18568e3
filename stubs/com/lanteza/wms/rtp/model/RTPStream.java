/*
 * Stand-in for an RTSP stream of the server: the stream name it plays or publishes and its session.
 */
package com.lanteza.wms.rtp.model;

public class RTPStream
{
	private RTPSession session = null;
	private String streamName = null;
	private boolean modePlay = false;

	public RTPStream(RTPSession session, String streamName, boolean modePlay)
	{
		this.session = session;
		this.streamName = streamName;
		this.modePlay = modePlay;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public boolean isModePlay()
	{
		return modePlay;
	}
}
