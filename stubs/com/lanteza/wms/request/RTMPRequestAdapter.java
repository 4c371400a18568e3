/*
 * Stand-in for the server's RTMP request adapter: only its licence messages.
 */
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fN(String name)
	{
		if (name.equals("license.145"))
			return "Stream refused, no valid licence: ";
		if (name.equals("license.146"))
			return "Module refused, no valid licence: ";
		return name;
	}
}
