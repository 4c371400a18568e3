/*
 * Holds an AMF0 object's members in a LinkedHashMap, which the list reader fills through put;
 * AMFDataMixedArray reuses all of it and only changes getType, which serialize checks to add the
 * count.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * An AMF0 object: named values, in the order they were put.
 */
public class AMFDataObj extends AMFData
{
	Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public int getType()
	{
		return 3;
	}

	public List getKeys()
	{
		// A copy is returned, so callers can change it without touching the members.
		return new ArrayList<String>(members.keySet());
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public void put(String key, AMFData value)
	{
		// Putting a key that already exists replaces its value but keeps its original position.
		members.put(key, value);
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(getType());
		if (getType() == 8)
			out.writeInt(members.size());
		for(Map.Entry<String, AMFData> member : members.entrySet())
		{
			writeString(out, member.getKey(), false);
			member.getValue().serialize(out);
		}
		// An empty key (length 0) and then marker 9 close the object; the reader stops on that
		// marker.
		out.writeShort(0);
		out.writeByte(9);
	}
}
