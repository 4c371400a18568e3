/*
 * Callbacks that MediaStream makes to each listener, in the order they were added, when audio or
 * video codec info or a metadata packet arrives. Each call passes the stream first.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify
{
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfo);
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfo);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
