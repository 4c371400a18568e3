/*
 * Records a live stream while also feeding it to a LiveReceiver, combining MediaStreamRecord with
 * the same receiver delegation used by other live streams. Each incoming audio, video or data
 * chunk goes first to the recording base class and then, with the base's current size and timecode
 * fields, to the receiver. The receiver also serves as the metadata provider and answers every
 * packet, codec and timecode query. Data packets can be left out of the recording through the
 * recordDataPackets property while still reaching the receiver. Cleanup and trim run on both
 * parts, and resetting timecodes also resets the recording.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the field, so init can use it at once without a subclass assigning it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Defaults to true and serves as the fallback when init reads the recordDataPackets property.
	 */
	protected boolean recordDataPackets = true;
	
	@Override
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties streamProperties)
	{
		super.init(mediaStreamMap, streamId, streamProperties);

		// Bound only after super.init, so the base stream is set up before the receiver attaches
		// to it.
		liveReceiver.init(this);

		// The second argument is the fallback, so 8000 and 200 apply when these properties are not
		// configured.
		int maximumLiveLatency = getProperties().getPropertyInt("maximumLiveLatency",8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		int maximumPacketsPerSecond = getProperties().getPropertyInt("maximumPacketsPerSecond",200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		
		liveReceiver.setSrc(streamId);
		// The receiver supplies the stream's metadata to the recording base class.
		setMetaDataProvider(liveReceiver);
		
		// Because the current field value is the fallback, the property overrides it only when
		// configured.
		recordDataPackets = getProperties().getPropertyBoolean("recordDataPackets", recordDataPackets);
	}
   
	@Override
	public void addVideoData(byte[] data, int offset, int size)
	{
		// The recorder handles the chunk first; the receiver then gets videoSize and videoTC as
		// they stand after super.addVideoData returns.
		super.addVideoData(data, offset, size);
		
		liveReceiver.addVideoData(data, offset, size, super.videoSize, super.videoTC);	
	}
	
	@Override
	public void addDataData(byte[] data, int offset, int size)
	{
		// With recording of data packets off, the bytes skip the recorder but still reach the
		// receiver.
		if(recordDataPackets)
			super.addDataData(data, offset, size);

		liveReceiver.addDataData(data, offset, size, super.dataSize, super.dataTC);	
	}
	
	@Override
	public void addAudioData(byte[] data, int offset, int size)
	{
		super.addAudioData(data, offset, size);
		
		liveReceiver.addAudioData(data, offset, size, super.audioSize, super.audioTC);	
	}
	
	/**
	 * Packet and timecode queries are answered by the receiver, not by the recording base.
	 */
	@Override
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	@Override
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	/**
	 * The receiver is shut down before the base stream.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Unlike shutdown, close runs the base class first and the receiver second.
	 */
	@Override
	public void close()
	{
		super.close();
		liveReceiver.close();
	}
	
	/**
	 * Both the base stream and the receiver are trimmed, base first.
	 */
	@Override
	public void trim()
	{
		super.trim();
		liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver logging values are skipped when the stream is in play mode; base values are
		// always refreshed.
		if (isPlay())
			return;
		
		liveReceiver.updateLoggingValues();
	}

	@Override
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	@Override
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	@Override
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	@Override
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();		
	}

	@Override
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	@Override
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	@Override
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	@Override
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	@Override
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	@Override
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	@Override
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	@Override
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	@Override
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	@Override
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	@Override
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Calls resetRecord on the base instead of a base resetTimecodes, then resets the receiver's
	 * timecodes.
	 */
	@Override
	public void resetTimecodes()
	{
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	/**
	 * Codec config packets go only to the receiver; the recording base does not receive them here.
	 */
	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfig)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, audioConfig);
	}

	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfig)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, videoConfig);
	}

	/**
	 * Only the receiver flushes; this override does not call super.flush.
	 */
	@Override
	public void flush()
	{
		liveReceiver.flush();
	}
	
	/**
	 * Packet-start notices go only to the receiver, never to the recorder.
	 */
	@Override
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	@Override
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	@Override
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * Publish codec ids are held by the receiver, so getters reflect the values passed to the
	 * setters below.
	 */
	@Override
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	@Override
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	@Override
	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	@Override
	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}
	
	/**
	 * Readiness is decided entirely by the receiver, with both flags passed through unchanged.
	 */
	@Override
	public boolean isPublishStreamReady(boolean isWaitAudio, boolean isWaitVideo)
	{
		return liveReceiver.isPublishStreamReady(isWaitAudio, isWaitVideo);
	}
	
}
