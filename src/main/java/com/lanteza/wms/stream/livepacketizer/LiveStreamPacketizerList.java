/*
 * Packetizer definitions keyed by name; an unknown name looks up to null.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;

public class LiveStreamPacketizerList extends HashMap<String, LiveStreamPacketizerItem>
{
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return get(name);
	}
}
