/*
 * Parses a byte range into a sequence of AMF0 values and writes them back out. read recurses into
 * objects, ECMA arrays and strict arrays, while serialize lets each value write its own marker and
 * body. Values are kept in arrival order and can be read, removed or appended by index in between.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * The AMF0 values of a data message, one after another (e.g. "onMetaData" and its object).
 */
public class AMFDataList
{
	private List<AMFData> values = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	public AMFDataList(byte[] data) throws IOException
	{
		this(data, 0, data.length);
	}

	public AMFDataList(byte[] data, int offset, int len) throws IOException
	{
		// The stream covers only the given range, and available() on a byte array stream is the
		// bytes left, so parsing stops exactly at offset+len; a value cut short throws
		// EOFException and no list is built.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
		while(in.available() > 0)
			values.add(read(in, in.readUnsignedByte()));
	}

	private static AMFData read(DataInputStream in, int type) throws IOException
	{
		switch(type)
		{
		case 0:
			return new AMFDataItem(0, in.readDouble());
		case 1:
			return new AMFDataItem(1, in.readBoolean());
		case 2:
			return new AMFDataItem(2, readString(in, in.readUnsignedShort()));
		case 12:
			return new AMFDataItem(12, readString(in, in.readInt()));
		case 5:
		case 6:
			return new AMFDataItem(type, null);
		case 11:
			Date date = new Date((long)in.readDouble());
			// The 2-byte field after the millisecond double is read and dropped; AMFDataItem
			// writes 0 there when serializing.
			in.readShort();
			return new AMFDataItem(11, date);
		case 3:
		case 8:
			// Objects and ECMA arrays share this loop: an ECMA array's 4-byte count is skipped and
			// its members are read up to the end marker like an object's.
			AMFDataObj obj = type == 3 ? new AMFDataObj() : new AMFDataMixedArray();
			if (type == 8)
				in.readInt();
			// up to the object-end marker, which may also stand where a value should
			while(true)
			{
				// Each member is a key with a 2-byte length, then a value marker;
				// AMFDataObj.serialize writes the end as an empty key followed by 9.
				String key = readString(in, in.readUnsignedShort());
				int valueType = in.readUnsignedByte();
				if (valueType == 9)
					return obj;
				obj.put(key, read(in, valueType));
			}
		case 10:
			AMFDataArray array = new AMFDataArray();
			// A strict array carries its count, so exactly that many values are read, each with
			// its own marker; a count of 0 or less gives an empty array.
			for(int count=in.readInt();count>0;count--)
				array.values.add(read(in, in.readUnsignedByte()));
			return array;
		}
		// Any marker not handled above, such as 9 at top level, ends parsing with this exception
		// and the values read so far are discarded.
		throw new IOException("AMF0 type not supported: " + type);
	}

	private static String readString(DataInputStream in, int len) throws IOException
	{
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	public int size()
	{
		return values.size();
	}

	public AMFData get(int index)
	{
		return values.get(index);
	}

	public String getString(int index)
	{
		// Works only when the value is an AMFDataItem holding a String (type 2 or 12); any other
		// AMFData throws ClassCastException, and null or undefined give null.
		return (String)((AMFDataItem)values.get(index)).getValue();
	}

	public void remove(int index)
	{
		values.remove(index);
	}

	public void add(AMFData value)
	{
		values.add(value);
	}

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The values are written back to back with no framing, which is exactly what the
		// byte-array constructor reads.
		for(AMFData value : values)
			value.serialize(out);
		return bytes.toByteArray();
	}
}
