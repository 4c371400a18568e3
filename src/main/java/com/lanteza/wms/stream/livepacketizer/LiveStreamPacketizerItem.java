package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/*
 * A packetizer definition: its name, the class that implements it, whether it is a repeater, its properties.
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String className = null;
	private boolean repeater = false;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String className, boolean repeater)
	{
		this.name = name;
		this.className = className;
		this.repeater = repeater;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
