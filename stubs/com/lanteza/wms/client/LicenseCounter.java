/*
 * Stand-in for the server's licence counter. There is no licence key: it validates no new
 * connection. Only a caller's own acceptConnection makes a holder valid; rejectConnection
 * leaves it invalid and disconnect releases it. The key buffers are left as they are.
 */
package com.lanteza.wms.client;

public class LicenseCounter
{
	public boolean validateNewConnection(LicenseHolder holder, byte[] data)
	{
		return false;
	}

	public void acceptConnection(LicenseHolder holder, byte[] key)
	{
		holder.valid = true;
	}

	public void rejectConnection(LicenseHolder holder, int reason, byte[] key)
	{
		holder.valid = false;
	}

	public void disconnect(LicenseHolder holder, byte[] key)
	{
		holder.valid = false;
	}
}
