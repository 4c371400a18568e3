package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/*
 * An AMF0 value; getType() is its AMF0 type marker (0 number, 1 boolean, 2 string, 3 object, 5 null,
 * 6 undefined, 8 ECMA array, 10 strict array, 11 date, 12 long string).
 */
public abstract class AMFData
{
	public abstract int getType();

	abstract void serialize(DataOutputStream out) throws IOException;

	static void writeString(DataOutputStream out, String value, boolean longString) throws IOException
	{
		byte[] bytes = value.getBytes("UTF-8");
		if (longString)
			out.writeInt(bytes.length);
		else
			out.writeShort(bytes.length);
		out.write(bytes);
	}
}
