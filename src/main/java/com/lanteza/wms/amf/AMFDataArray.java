/*
 * Holds an AMF0 strict array that AMFDataList's reader fills through the package-visible list, and
 * writes it back as marker 10, a 4-byte count and then each value with its own marker.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * An AMF0 strict array: values by index.
 */
public class AMFDataArray extends AMFData
{
	List<AMFData> values = new ArrayList<AMFData>();

	public int getType()
	{
		return 10;
	}

	public AMFData get(int index)
	{
		return values.get(index);
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(10);
		out.writeInt(values.size());
		for(AMFData value : values)
			value.serialize(out);
	}
}
