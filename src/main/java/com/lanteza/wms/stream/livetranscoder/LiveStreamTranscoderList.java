/*
 * Transcoder definitions keyed by name; an unknown name looks up to null.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;

public class LiveStreamTranscoderList extends HashMap<String, LiveStreamTranscoderItem>
{
	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return get(name);
	}
}
