/*
 * Stand-in for an RTSP session of the server. doIdle() is where the server sends the player its
 * new packets (the stand-in counts its wake-ups); updateLoggingValues() adds the session's id.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class RTPSession
{
	private String sessionId = null;
	private RTPStream rtspStream = null;
	private int idleCount = 0;

	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public RTPStream getRTSPStream()
	{
		return rtspStream;
	}

	public void setRTSPStream(RTPStream rtspStream)
	{
		this.rtspStream = rtspStream;
	}

	public synchronized void doIdle()
	{
		idleCount++;
	}

	public synchronized int getIdleCount()
	{
		return idleCount;
	}

	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("rtpSession", sessionId);
	}
}
