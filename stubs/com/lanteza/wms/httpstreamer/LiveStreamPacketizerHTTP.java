/*
 * Stand-in for the server's HTTP streaming packetizers (ILiveStreamPacketizer): it keeps the stream
 * it was started or last reset with, the packets it is handed (which the real packetizers cut into
 * segments) and the number of stream resets. The DVR recorder and transcoder stand-ins keep the same.
 */
package com.lanteza.wms.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveStreamPacketizerHTTP implements ILiveStreamPacketizer
{
	private IMediaStream startStream = null;
	private List<AMFPacket> packets = new CopyOnWriteArrayList<AMFPacket>();
	private int resetCount = 0;

	public void startStream(IMediaStream stream)
	{
		startStream = stream;
	}

	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		packets.add(packet);
	}

	public synchronized void resetStream(IMediaStream stream)
	{
		startStream = stream;
		resetCount++;
	}

	public List<AMFPacket> getPackets()
	{
		return packets;
	}

	public synchronized int getResetCount()
	{
		return resetCount;
	}
}
