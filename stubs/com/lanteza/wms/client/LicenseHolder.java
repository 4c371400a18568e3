/*
 * Stand-in for the server's licence holder: one licence slot, invalid until a LicenseCounter accepts it.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	boolean valid = false;

	public boolean isValid()
	{
		return valid;
	}
}
