package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;

/*
 * The DVR recorder definitions (a DVR recorder is defined as a packetizer is), by name.
 */
public class DvrRecorderList extends HashMap<String, LiveStreamPacketizerItem>
{
	public LiveStreamPacketizerItem getDvrRecorderDef(String name)
	{
		return get(name);
	}
}
