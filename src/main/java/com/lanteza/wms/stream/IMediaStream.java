/*
 * Interface for a stream as the rest of the server sees it: its name, source, properties and
 * owning map, plus the transcoders and DVR recorders attached to it under a name. The notify
 * methods hand codec info, metadata and H.264 SEI packets to listeners.
 * isVideoH264SEIListenerEmpty lets a caller skip SEI handling when nobody would receive it.
 * MediaStream implements all of these except the two codec config packet getters, which it leaves
 * to subclasses.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

public interface IMediaStream
{
	public String getName();
	public int getSrc();
	public String getContextStr();
	public MediaStreamMap getStreams();
	public WMSProperties getProperties();
	public int getDataType();
	public String getExt();
	public boolean isTranscodeResult();
	public Object getClient();
	public String getLiveStreamTranscoderList();
	public String getLiveStreamPacketizerList();
	public String getDvrRecorderList();
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder);
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name);
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder);
	public ILiveStreamDvrRecorder getDvrRecorder(String name);
	public boolean isMergeOnMetadata();
	public boolean isVideoH264SEIListenerEmpty();
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages);
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	public void notifyActionOnMetaData(AMFPacket packet);
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
}
