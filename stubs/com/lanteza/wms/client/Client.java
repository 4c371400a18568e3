/*
 * Stand-in for a player's connection. doIdle() is where the server sends the player its new
 * packets; the stand-in counts its wake-ups.
 */
package com.lanteza.wms.client;

public class Client
{
	private int idleCount = 0;

	public synchronized void doIdle()
	{
		idleCount++;
	}

	public synchronized int getIdleCount()
	{
		return idleCount;
	}
}
