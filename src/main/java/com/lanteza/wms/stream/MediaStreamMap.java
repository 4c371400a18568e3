package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * The streams of an application, and the packetizers and DVR recorders made for them
 * (one per stream name and definition name).
 */
public class MediaStreamMap
{
	private ApplicationInstance appInstance = null;
	private List<MediaStream> streams = new CopyOnWriteArrayList<MediaStream>();
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(ApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public List<MediaStream> getStreams()
	{
		return streams;
	}

	public void addStream(MediaStream stream)
	{
		streams.add(stream);
	}

	public void removeStream(MediaStream stream)
	{
		streams.remove(stream);
	}

	/*
	 * The published (not played) stream of this name.
	 */
	public IMediaStream getStream(String name)
	{
		for(MediaStream stream : streams)
		{
			if (!stream.isPlay() && name.equals(stream.getName()))
				return stream;
		}
		return null;
	}

	/*
	 * The licence of a published stream, as the application's licence counter settles it.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int additionalLicenses)
	{
		LicenseHolder holder = new LicenseHolder();
		LicenseCounter counter = appInstance.getLicenseCounter(0);
		if (counter.validateNewConnection(holder, ModuleConnect.lc))
			counter.acceptConnection(holder, ModuleConnect.lc);
		else
			counter.rejectConnection(holder, additionalLicenses, ModuleConnect.lc);
		return holder;
	}

	public synchronized ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		String key = streamName + "/" + packetizerName;
		ILiveStreamPacketizer liveStreamPacketizer = liveStreamPacketizers.get(key);
		if (liveStreamPacketizer == null && create)
		{
			LiveStreamPacketizerItem def = getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
			if (def != null && (liveStreamPacketizer = (ILiveStreamPacketizer)newInstance(def.getClassName())) != null)
				liveStreamPacketizers.put(key, liveStreamPacketizer);
		}
		return liveStreamPacketizer;
	}

	public synchronized ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		String key = streamName + "/" + recorderName;
		ILiveStreamDvrRecorder dvrRecorder = dvrRecorders.get(key);
		if (dvrRecorder == null && create)
		{
			DvrRecorderItem def = getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
			if (def != null && (dvrRecorder = (ILiveStreamDvrRecorder)newInstance(def.getClassName())) != null)
				dvrRecorders.put(key, dvrRecorder);
		}
		return dvrRecorder;
	}

	public synchronized void removeDvrRecorder(String streamName)
	{
		Iterator<String> iter = dvrRecorders.keySet().iterator();
		while(iter.hasNext())
		{
			if (iter.next().startsWith(streamName + "/"))
				iter.remove();
		}
	}

	/*
	 * An instance of a definition's class, or null when it cannot be made.
	 */
	public static Object newInstance(String className)
	{
		try
		{
			return Class.forName(className).newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.newInstance[" + className + "]: " + e.toString());
			return null;
		}
	}
}
