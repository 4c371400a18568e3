package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/*
 * A plain AMF0 value: number (Double), boolean (Boolean), string and long string (String), date (Date),
 * null and undefined (null).
 */
public class AMFDataItem extends AMFData
{
	private int type = 0;
	private Object value = null;

	public AMFDataItem(String value)
	{
		this(2, value);
	}

	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		if (type == 0)
			out.writeDouble((Double)value);
		else if (type == 1)
			out.writeBoolean((Boolean)value);
		else if (type == 2 || type == 12)
			writeString(out, (String)value, type == 12);
		else if (type == 11)
		{
			out.writeDouble(((Date)value).getTime());
			out.writeShort(0);
		}
	}
}
