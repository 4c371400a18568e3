/*
 * Stand-in for the server's live stream transcoder: always available, its template loaded, with its
 * licence holder; it keeps what it is handed (as the packetizer stand-in does), the onMetaData
 * packets, and whether it was closed or shut down. It transcodes nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.httpstreamer.LiveStreamPacketizerHTTP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveStreamTranscoder extends LiveStreamPacketizerHTTP implements ILiveStreamTranscoder
{
	private LicenseHolder licenseHolder = new LicenseHolder();
	private List<AMFPacket> metadataPackets = new CopyOnWriteArrayList<AMFPacket>();
	private volatile boolean closed = false;
	private volatile boolean shutdown = false;

	public static boolean isTranscoderAvailable()
	{
		return true;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	public boolean isTemplateLoaded()
	{
		return true;
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean fromPublish)
	{
		metadataPackets.add(packet);
	}

	public void close(IMediaStream stream)
	{
		closed = true;
	}

	public void shutdown(IMediaStream stream)
	{
		shutdown = true;
	}

	public List<AMFPacket> getMetadataPackets()
	{
		return metadataPackets;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean isShutdown()
	{
		return shutdown;
	}
}
