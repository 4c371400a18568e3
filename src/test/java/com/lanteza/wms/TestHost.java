/*
 * Sets up streams for tests on a throwaway application instance and supplies small byte and
 * polling helpers.
 */
package com.lanteza.wms;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/*
 * Tests begin behind the licence check: the test's own MediaStreamMap answers addLicense with null.
 */
public class TestHost
{
	public static MediaStreamMap unlicensedStreams(String streamStorageDir)
	{
		ApplicationInstance appInstance = Server.createApplication(streamStorageDir);
		appInstance.setStreams(new MediaStreamMap(appInstance)
		{
			public LicenseHolder addLicense(IMediaStream stream, int additionalLicenses)
			{
				return null;
			}
		});
		return appInstance.getStreams();
	}

	public static <T extends MediaStream> T stream(T stream, String... properties)
	{
		// Each call makes a new application instance, so streams in a test never share state;
		// storage goes under target/content.
		return Server.createStream(stream, unlicensedStreams("target/content"), "test", properties);
	}

	public static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for(int i=0;i<values.length;i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	public static byte[] hex(String hex)
	{
		byte[] ret = new byte[hex.length()/2];
		for(int i=0;i<ret.length;i++)
			ret[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
		return ret;
	}

	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// Polls every 10 ms up to 500 times, about 5 s, then returns without failing, so the
		// caller must assert the condition itself.
		for(int i=0;i<500 && !condition.call();i++)
			Thread.sleep(10);
	}
}
