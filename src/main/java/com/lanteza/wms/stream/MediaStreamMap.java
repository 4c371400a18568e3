/*
 * Holds an application's streams, plus packetizer and DVR recorder instances created on demand
 * from the virtual host's definitions. Streams join and leave through MediaStream.init, shutdown
 * and close, and a lookup by name returns only a published stream. Instances are keyed
 * "stream/definition" and are made by reflection from the definition's class name. Their getters
 * are synchronized because the instance maps are plain HashMaps.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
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
	/**
	 * Copy-on-write, so getStream can iterate while streams are added or removed.
	 */
	private List<MediaStream> streams = new CopyOnWriteArrayList<MediaStream>();
	/**
	 * Both maps are keyed "streamName/definitionName" and are guarded by this object's lock.
	 */
	private Map<String, Object> liveStreamPacketizers = new HashMap<String, Object>();
	private Map<String, Object> dvrRecorders = new HashMap<String, Object>();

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
			// Skips played streams; among published streams with the same name the earliest added
			// wins, and a null name throws.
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
		// Uses the application's counter 0; additionalLicenses reaches the counter only when the
		// connection is rejected, and the holder is returned either way.
		LicenseCounter counter = appInstance.getLicenseCounter(0);
		if (counter.validateNewConnection(holder, ModuleConnect.lc))
			counter.acceptConnection(holder, ModuleConnect.lc);
		else
			counter.rejectConnection(holder, additionalLicenses, ModuleConnect.lc);
		return holder;
	}

	public synchronized ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		// The cast throws ClassCastException when the definition's class does not implement the
		// interface.
		return (ILiveStreamPacketizer)getInstance(liveStreamPacketizers, getVHost().getLiveStreamPacketizerList(), streamName, packetizerName, create);
	}

	public synchronized ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		return (ILiveStreamDvrRecorder)getInstance(dvrRecorders, getVHost().getDvrRecorderList(), streamName, recorderName, create);
	}

	/**
	 * An existing instance is returned even if its definition has since been removed. A new one is
	 * made only when create is set, the definition exists and its class can be instantiated, so a
	 * failed creation is tried again on the next call. Stream "cam1" with definition "p1" uses key
	 * "cam1/p1".
	 */
	private Object getInstance(Map<String, Object> instances, Map<String, LiveStreamPacketizerItem> defs, String streamName, String name, boolean create)
	{
		String key = streamName + "/" + name;
		Object instance = instances.get(key);
		LiveStreamPacketizerItem def = defs.get(name);
		if (instance == null && create && def != null && (instance = newInstance(def.getClassName())) != null)
			instances.put(key, instance);
		return instance;
	}

	public synchronized void removeDvrRecorder(String streamName)
	{
		Iterator<String> iter = dvrRecorders.keySet().iterator();
		while(iter.hasNext())
		{
			// The "/" in the prefix keeps "cam1" from matching "cam10/p1"; the removed recorders
			// are only dropped from the map, and no method is called on them.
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
			// The class needs an accessible no-argument constructor. A missing class, a failed
			// instantiation or a constructor exception is logged and gives null; Errors are not
			// caught.
			return Class.forName(className).newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.newInstance[" + className + "]: " + e.toString());
			return null;
		}
	}
}
