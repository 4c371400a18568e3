/*
 * Stand-in for the server's module connector: it holds no licence code (lc is empty) and
 * names the licence messages that RTMPRequestAdapter.fN gives.
 */
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static byte[] lc = new byte[0];

	public static String getN(int id)
	{
		return "license." + id;
	}
}
