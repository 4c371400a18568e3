/*
 * Left-pads numbers written as text up to a minimum width, hex with zeros and decimal with spaces;
 * text already longer than the width is returned whole, never cut.
 */
package com.lanteza.util;

public class StringUtils
{
	public static String intToHexStr(int value, int digits)
	{
		return padLeft(Integer.toHexString(value), digits, '0');
	}

	public static String intToStr(int value, int width)
	{
		return padLeft(Integer.toString(value), width, ' ');
	}

	private static String padLeft(String str, int width, char pad)
	{
		StringBuilder ret = new StringBuilder();
		for(int i=str.length();i<width;i++)
			ret.append(pad);
		return ret.append(str).toString();
	}
}
