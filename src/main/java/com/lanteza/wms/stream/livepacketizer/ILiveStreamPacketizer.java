/*
 * Packetizer that is started on a stream, then fed its packets; MediaStreamMap keeps one per
 * stream and definition name.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void startStream(IMediaStream stream);
	public IMediaStream getStartStream();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
}
