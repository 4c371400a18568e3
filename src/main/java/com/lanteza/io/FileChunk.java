package com.lanteza.io;

import com.lanteza.util.Base64;

public class FileChunk
{
	/*
	 * Decode a literal, as Base64.insert does.
	 */
	public static String getChars(int key, String s)
	{
		return Base64.insert(s, key);
	}
}
