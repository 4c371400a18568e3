/*
 * Converts between big-endian byte ranges and integers, and turns bytes into lowercase hex;
 * H264Utils reads NAL unit and SPS lengths and writes length prefixes with these helpers.
 */
package com.lanteza.util;

public class BufferUtils
{
	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		long value = 0;
		for(int i=0;i<len;i++)
			value = (value << 8) | (buf[offset+i] & 0xFF);
		return value;
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		for(int i=len-1;i>=0;i--)
		{
			buf[offset+i] = (byte)value;
			value >>= 8;
		}
	}

	public static String encodeHexString(byte[] data)
	{
		StringBuilder hex = new StringBuilder();
		for(int i=0;i<data.length;i++)
			hex.append(StringUtils.intToHexStr(data[i] & 0xFF, 2));
		return hex.toString();
	}
}
