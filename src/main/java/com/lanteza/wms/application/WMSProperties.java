/*
 * Adds typed reads to Properties: a name that is not set gives the default, otherwise the trimmed
 * text is parsed.
 */
package com.lanteza.wms.application;

import java.util.Properties;

/*
 * Named settings; the host sets them with setProperty(name, value).
 */
public class WMSProperties extends Properties
{
	public int getPropertyInt(String name, int defaultValue)
	{
		String value = getProperty(name);
		// A value that is set but not numeric throws NumberFormatException rather than falling
		// back to the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
