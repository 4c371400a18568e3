package com.lanteza.wms.stream.livetranscoder;

/*
 * A transcoder definition: its name and the class that implements it.
 */
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String className = null;

	public LiveStreamTranscoderItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}
}
