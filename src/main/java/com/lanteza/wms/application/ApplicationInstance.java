/*
 * Keeps one application's vhost, name, storage directory and stream map, and acts as its own
 * transcoder, packetizer and DVR control, allowing each of them for every stream. Licence counters
 * are created lazily, one per type, under the instance lock. RTP sessions sit in a copy-on-write
 * list, and play streams are found by scanning the stream map.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * An application on a vhost: its streams, its licence counters and the controls that allow
 * every packetizer, transcoder and DVR recorder.
 */
public class ApplicationInstance implements IApplicationInstance, ILiveStreamTranscoderControl, ILiveStreamPacketizerControl, ILiveStreamDvrRecorderControl
{
	private IVHost vhost = null;
	private String name = null;
	private String streamStorageDir = null;
	private MediaStreamMap streams = null;
	/**
	 * Touched only inside the synchronized getLicenseCounter; a HashMap is not thread-safe, so any
	 * other access must take the same lock.
	 */
	private Map<Integer, LicenseCounter> licenseCounters = new HashMap<Integer, LicenseCounter>();
	/**
	 * Copy-on-write means iterating callers see a snapshot and never get
	 * ConcurrentModificationException while others add or remove sessions.
	 */
	private List<RTPSession> rtpSessions = new CopyOnWriteArrayList<RTPSession>();

	public ApplicationInstance(IVHost vhost, String name, String streamStorageDir)
	{
		this.vhost = vhost;
		this.name = name;
		this.streamStorageDir = streamStorageDir;
	}

	public MediaStreamMap getStreams()
	{
		// Null until setStreams is called; getPlayStreamsByName dereferences it and throws
		// NullPointerException before then.
		return streams;
	}

	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getContextStr()
	{
		// The context string is just the application name given at construction.
		return name;
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	public synchronized LicenseCounter getLicenseCounter(int licenseType)
	{
		// Looking up and creating inside one synchronized method means two threads asking for the
		// same type get the same counter.
		LicenseCounter counter = licenseCounters.get(licenseType);
		if (counter == null)
			licenseCounters.put(licenseType, counter = new LicenseCounter());
		return counter;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		// All three control getters return this, so the always-true checks below decide for every
		// transcoder, packetizer and recorder name.
		return this;
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this;
	}

	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		return true;
	}

	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		return true;
	}

	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		return true;
	}

	public List getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();
		// Only streams where isPlay is true and the name matches exactly (case-sensitive) are
		// kept; no match gives an empty list, and a null streamName throws once any stream is
		// checked.
		for(MediaStream stream : streams.getStreams())
		{
			if (stream.isPlay() && streamName.equals(stream.getName()))
				ret.add(stream);
		}
		return ret;
	}

	/*
	 * The RTSP sessions the host registered (it adds them to this list).
	 */
	public List getRTPSessions()
	{
		// The live list is returned, not a copy, so additions through it are seen by later calls.
		return rtpSessions;
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		// Only logs the stream's context string; the transcoder argument is not used.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("Live stream transcoder destroyed: " + stream.getContextStr());
	}
}
