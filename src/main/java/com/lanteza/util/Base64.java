package com.lanteza.util;

public class Base64
{
	/*
	 * Decode a literal: each char XOR-ed with the key (the same call encodes it again).
	 */
	public static String insert(String s, int key)
	{
		char[] chars = s.toCharArray();
		for(int i=0;i<chars.length;i++)
			chars[i] = (char)(chars[i] ^ key);
		return new String(chars);
	}
}
