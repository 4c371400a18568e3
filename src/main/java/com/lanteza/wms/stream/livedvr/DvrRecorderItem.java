package com.lanteza.wms.stream.livedvr;

/*
 * A DVR recorder definition: its name and the class that implements it.
 */
public class DvrRecorderItem
{
	private String name = null;
	private String className = null;

	public DvrRecorderItem(String name, String className)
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
