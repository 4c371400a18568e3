/*
 * Declares only signatures, so all behaviour lives in implementations. The calls fall into chunk
 * intake per media type (start a packet, add its data, ask what is missing), reading out assembled
 * play packets and the last packet and keyframe, codec-config packets stored and fetched by
 * timecode, codec ids, rate and latency limits, and teardown.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/*
 * What a live stream asks of the receiver that turns its published chunks into play packets
 * (and the timecodes it keeps).
 */
public interface ILiveReceiver extends IMediaStreamTimecodeControl
{
	public void init(IMediaStream stream);
	public void setMaximumLiveLatency(int maximumLatency);
	public void setMaximumPacketsPerSecond(int maxPPS);
	public void setSrc(int src);
	public int getVideoMissing(int defVal);
	public int getDataMissing(int defVal);
	public int getAudioMissing(int defVal);
	/**
	 * The three add methods differ only in media type; each takes data from offset with size and
	 * len counts, and a timecode ts.
	 */
	public void addVideoData(byte[] data, int offset, int size, int len, long ts);
	public void addDataData(byte[] data, int offset, int size, int len, long ts);
	public void addAudioData(byte[] data, int offset, int size, int len, long ts);
	public void startVideoPacket();
	public void startDataPacket();
	public void startAudioPacket();
	public long getMaxTimecode();
	public int getPacketCount();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public void trim();
	public void flush();
	public void shutdown();
	public void close();
	public void resetTimecodes();
	public void updateLoggingValues();
	public AMFPacket getAudioCodecConfigPacket(long ts);
	public AMFPacket getVideoCodecConfigPacket(long ts);
	public void addAudioCodecConfigPacket(long ts, AMFPacket packet);
	public void addVideoCodecConfigPacket(long ts, AMFPacket packet);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String lsp);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * Takes which of audio and video the publisher sends, so readiness can depend on both, one or
	 * neither.
	 */
	public boolean isPublishStreamReady(boolean isAudioEnabled, boolean isVideoEnabled);
}
