/*
 * DVR recorder that is started on a stream, fed its packets and reset for it; MediaStreamMap keeps
 * one per stream and recorder name.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public LicenseHolder getLicenseHolder();
	public void startStream(IMediaStream stream);
	public IMediaStream getStream();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
}
