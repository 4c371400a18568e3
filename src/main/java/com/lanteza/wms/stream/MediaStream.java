/*
 * Base of a stream held in a MediaStreamMap. init registers the stream with the map, and shutdown
 * or close removes it, so init must run before anything that touches the map. For each tag type it
 * keeps the size and timecode of the incoming tag. Publishing, data handling and buffering are
 * left to the abstract methods. Listeners and attached transcoders and recorders live in
 * concurrent collections, so registering them while notifications run does not disturb the loops.
 * The play flag decides whether the map treats the stream as published or played.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * A stream of an application. The host names it, inits it, sets the size and timecode of
 * each tag before handing its chunks, and for players sets the play flag, client and RTP stream.
 */
public abstract class MediaStream implements IMediaStream
{
	/**
	 * One size and timecode pair per tag type, set by setPacketHeader and protected so subclasses
	 * can read them.
	 */
	protected int videoSize = 0;
	protected long videoTC = 0;
	protected int audioSize = 0;
	protected long audioTC = 0;
	protected int dataSize = 0;
	protected long dataTC = 0;

	private String name = null;
	private int src = 0;
	private WMSProperties properties = null;
	private MediaStreamMap streams = null;
	private IMediaStreamMetaDataProvider metaDataProvider = null;
	/**
	 * True for a stream a player plays, false for a published one; MediaStreamMap.getStream skips
	 * streams where this is true.
	 */
	private boolean play = false;
	private Object client = null;
	private RTPStream rtpStream = null;
	/**
	 * Copy-on-write lists: each notify loop walks a snapshot, so a listener added during a
	 * notification is first called on the next one.
	 */
	private List<IMediaStreamActionNotify> clientListeners = new CopyOnWriteArrayList<IMediaStreamActionNotify>();
	private List<IMediaStreamH264SEINotify> videoH264SEIListeners = new CopyOnWriteArrayList<IMediaStreamH264SEINotify>();
	/**
	 * Keyed by definition name; a second put under the same name replaces the first, and a null
	 * name or value throws because ConcurrentHashMap rejects nulls.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new ConcurrentHashMap<String, ILiveStreamTranscoder>();
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = new ConcurrentHashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * Must run before getContextStr, shutdown, close and the property getters, all of which
	 * dereference fields set here; null properties are replaced by an empty WMSProperties.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		this.properties = properties == null ? new WMSProperties() : properties;
		streams.addStream(this);
	}

	/**
	 * shutdown and close both just remove the stream from its map; removing a stream that is no
	 * longer in the list does nothing.
	 */
	public void shutdown()
	{
		streams.removeStream(this);
	}

	public void close()
	{
		streams.removeStream(this);
	}

	public void updateLoggingValues()
	{
		// Puts the stream's name as the global log value under the key "stream".
		WMSLoggerFactory.putGlobalLogValue("stream", name);
	}

	/*
	 * Size and timecode of the tag whose chunks come next (type 8 audio, 9 video, else data).
	 */
	public void setPacketHeader(int type, int size, long timecode)
	{
		// Only 8 and 9 are matched; any other type, such as 18 from getDataType, overwrites the
		// data pair. For example, (9, 1200, 4000) sets videoSize to 1200 and videoTC to 4000 and
		// leaves the audio and data pairs unchanged.
		if (type == 8)
		{
			audioSize = size;
			audioTC = timecode;
		}
		else if (type == 9)
		{
			videoSize = size;
			videoTC = timecode;
		}
		else
		{
			dataSize = size;
			dataTC = timecode;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSrc()
	{
		return src;
	}

	public String getContextStr()
	{
		// Joins the application context and the name with "/": context "ctx" and name "cam1" give
		// "ctx/cam1", and a null name gives "ctx/null".
		return streams.getAppInstance().getContextStr() + "/" + name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// AMF0 data
	public int getDataType()
	{
		return 18;
	}

	public String getExt()
	{
		return "flv";
	}

	// streams of this server are published, not made by a transcoder
	public boolean isTranscodeResult()
	{
		return false;
	}

	public int getTss()
	{
		return 0;
	}

	public boolean isPlay()
	{
		return play;
	}

	public void setPlay(boolean play)
	{
		this.play = play;
	}

	public Object getClient()
	{
		return client;
	}

	public void setClient(Object client)
	{
		this.client = client;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	/*
	 * A new player's start: the provider puts what it must get first into its queue.
	 */
	public void startPlay(List targetQueue, long sendTime)
	{
		// Without a provider nothing is added to targetQueue.
		if (metaDataProvider != null)
			metaDataProvider.onStreamStart(targetQueue, sendTime);
	}

	public String getLiveStreamTranscoderList()
	{
		// Each list getter returns the raw property value as stored; no parsing happens here.
		return properties.getProperty("liveStreamTranscoders");
	}

	public String getLiveStreamPacketizerList()
	{
		return properties.getProperty("liveStreamPacketizers");
	}

	public String getDvrRecorderList()
	{
		return properties.getProperty("dvrRecorders");
	}

	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder)
	{
		liveStreamTranscoders.put(name, liveStreamTranscoder);
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		return liveStreamTranscoders.get(name);
	}

	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder)
	{
		dvrRecorders.put(name, dvrRecorder);
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		return dvrRecorders.get(name);
	}

	public boolean isMergeOnMetadata()
	{
		// False unless the property mergeOnMetadata says otherwise.
		return properties.getPropertyBoolean("mergeOnMetadata", false);
	}

	public void addClientListener(IMediaStreamActionNotify listener)
	{
		clientListeners.add(listener);
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		// Listeners run one after another on the caller's thread; an exception from one listener
		// ends the loop and reaches the caller.
		for(IMediaStreamActionNotify listener : clientListeners)
			listener.onCodecInfoAudio(this, codecInfo);
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		for(IMediaStreamActionNotify listener : clientListeners)
			listener.onCodecInfoVideo(this, codecInfo);
	}

	public void notifyActionOnMetaData(AMFPacket packet)
	{
		for(IMediaStreamActionNotify listener : clientListeners)
			listener.onMetaData(this, packet);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		videoH264SEIListeners.add(listener);
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		// No method here removes an SEI listener, so once this turns false it stays false.
		return videoH264SEIListeners.isEmpty();
	}

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages)
	{
		for(IMediaStreamH264SEINotify listener : videoH264SEIListeners)
			listener.onVideoH264Packet(this, packet, seiMessages);
	}

	/**
	 * Left to subclasses: publishing, taking in audio, video and data chunks, flushing, the packet
	 * buffer and its codec config packets, packetizer lookup and codec ids.
	 */
	public abstract void startPublishing();
	public abstract void stopPublishing();
	public abstract void publish();
	public abstract int getVideoMissing();
	public abstract int getDataMissing();
	public abstract int getAudioMissing();
	public abstract void addVideoData(byte[] data, int offset, int size);
	public abstract void addDataData(byte[] data, int offset, int size);
	public abstract void addAudioData(byte[] data, int offset, int size);
	public abstract void startVideoPacket();
	public abstract void startDataPacket();
	public abstract void startAudioPacket();
	public abstract void flush();
	public abstract void trim();
	public abstract void resetTimecodes();
	public abstract long getMaxTimecode();
	public abstract int getPacketCount();
	public abstract AMFPacket getLastPacket();
	public abstract AMFPacket getLastKeyFrame();
	public abstract List<AMFPacket> getPlayPackets();
	public abstract void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public abstract void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public abstract ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public abstract int getPublishVideoCodecId();
	public abstract int getPublishAudioCodecId();
	public abstract void setPublishVideoCodecId(int codecId);
	public abstract void setPublishAudioCodecId(int codecId);
	public abstract boolean isPublishStreamReady(boolean isWaitAudio, boolean isWaitVideo);
}
