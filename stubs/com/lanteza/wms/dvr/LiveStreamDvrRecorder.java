/*
 * Stand-in for the server's DVR module (the class LiveReceiver looks for): a recorder with its
 * licence holder, keeping what it is handed as the packetizer stand-in does.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.httpstreamer.LiveStreamPacketizerHTTP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;

public class LiveStreamDvrRecorder extends LiveStreamPacketizerHTTP implements ILiveStreamDvrRecorder
{
	private LicenseHolder licenseHolder = new LicenseHolder();

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	public IMediaStream getStream()
	{
		return getStartStream();
	}
}
