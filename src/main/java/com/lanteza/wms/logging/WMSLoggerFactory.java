package com.lanteza.wms.logging;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class WMSLoggerFactory
{
	private static ThreadLocal<Map<String, Object>> globalLogValues = new ThreadLocal<Map<String, Object>>()
	{
		protected Map<String, Object> initialValue()
		{
			return new LinkedHashMap<String, Object>();
		}
	};

	/*
	 * Logger for a class; null gives the root logger.
	 */
	public static WMSLogger getLogger(Class c)
	{
		return new WMSLogger(Logger.getLogger(c == null ? "" : c.getName()));
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return globalLogValues.get().containsKey(key);
	}

	/*
	 * Value written with the next log line on this thread, then cleared.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		globalLogValues.get().put(key, value);
	}

	static String takeGlobalLogValues()
	{
		Map<String, Object> values = globalLogValues.get();
		if (values.isEmpty())
			return "";
		String ret = values.values().toString() + " ";
		values.clear();
		return ret;
	}
}
