package com.lanteza.wms.media.aac;

public class AACFrame
{
	public int getProfileObjectType() { throw new UnsupportedOperationException("issue 4"); }
	public int getSampleCount() { throw new UnsupportedOperationException("issue 4"); }
	public int getChannels() { throw new UnsupportedOperationException("issue 4"); }
	public int getSampleRate() { throw new UnsupportedOperationException("issue 4"); }
}
