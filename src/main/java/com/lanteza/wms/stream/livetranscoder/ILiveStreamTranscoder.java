/*
 * Live transcoder attached to a stream by name. It receives the stream's packets and metadata, can
 * be reset, closed or shut down per stream, and carries a licence holder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public LicenseHolder getLicenseHolder();
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean fromPublish);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public void resetStream(IMediaStream stream);
}
