/*
 * Publishes a live stream by passing its data, timecode and config work to one LiveReceiver.
 * `init` must run first: it binds the receiver to this stream, sets its latency and packet-rate
 * limits from properties, and makes it the stream's metadata provider. The add and missing-byte
 * methods pass the inherited size and timecode of the packet being assembled, so the receiver can
 * rebuild each whole packet from the chunks it gets.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream but unusable until `init` calls `liveReceiver.init(this)`.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public void init(MediaStreamMap map, int streamId, WMSProperties props)
	{
		super.init(map, streamId, props);

		liveReceiver.init(this);

		// Defaults apply when the property is absent: 8000 for maximumLiveLatency and 200 for
		// maximumPacketsPerSecond.
		int maxPublishLatency = getProperties().getPropertyInt("maximumLiveLatency", 8000);
		liveReceiver.setMaximumLiveLatency(maxPublishLatency);
		int maxPacketsPerSecond = getProperties().getPropertyInt("maximumPacketsPerSecond", 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);

		liveReceiver.setSrc(streamId);

		// Metadata requests for this stream are answered by the receiver, which holds the
		// published packets.
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public int getVideoMissing()
	{
		// Passes the expected size of the current video packet, so the receiver can report how
		// many bytes are still to come.
		return liveReceiver.getVideoMissing(super.videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(super.dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(super.audioSize);
	}

	public void addVideoData(byte[] data, int offset, int length)
	{
		// Each chunk comes with the current packet's total size and timecode, held by the
		// superclass, so the receiver knows when a packet is complete.
		liveReceiver.addVideoData(data, offset, length, super.videoSize, super.videoTC);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		liveReceiver.addDataData(data, offset, length, super.dataSize, super.dataTC);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		liveReceiver.addAudioData(data, offset, length, super.audioSize, super.audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	public void shutdown()
	{
		// The receiver shuts down before the base stream, so its own consumers stop while the
		// stream is still set up. `close` uses the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver statistics are only refreshed for a stream that is not playing. An attached RTP
		// session also refreshes its own values.
		if (!isPlay())
			liveReceiver.updateLoggingValues();

		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * The stored codec config in effect at the given timecode; LiveStreamTranscoderRunner uses
	 * these to send a config before a transcoder's first media packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, amfPacket);
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, amfPacket);
	}
	
	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
    {
		return liveReceiver.getLiveStreamPacketizer(name);
    }
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int vcodecId)
	{
		liveReceiver.setVideoCodecId(vcodecId);
	}
	
	public void setPublishAudioCodecId(int acodecId)
	{
		liveReceiver.setAudioCodecId(acodecId);
	}
	
	/**
	 * Delegates to the receiver, which decides readiness from the required audio and video flags.
	 */
	public boolean isPublishStreamReady(boolean requireVideo, boolean requireAudio)
	{
		return liveReceiver.isPublishStreamReady(requireVideo, requireAudio);
	}

}
