package com.lanteza.wms.stream.record;

import com.lanteza.wms.stream.MediaStream;

import java.io.File;

public abstract class MediaStreamRecord extends MediaStream
{
	public void addVideoData(byte[] data, int offset, int size) { throw new UnsupportedOperationException("issue 3"); }
	public void addDataData(byte[] data, int offset, int size) { throw new UnsupportedOperationException("issue 3"); }
	public void addAudioData(byte[] data, int offset, int size) { throw new UnsupportedOperationException("issue 3"); }
	public int getVideoMissing() { throw new UnsupportedOperationException("issue 3"); }
	public int getDataMissing() { throw new UnsupportedOperationException("issue 3"); }
	public int getAudioMissing() { throw new UnsupportedOperationException("issue 3"); }
	public void startPublishing() { throw new UnsupportedOperationException("issue 3"); }
	public void stopPublishing() { throw new UnsupportedOperationException("issue 3"); }
	public void publish() { throw new UnsupportedOperationException("issue 3"); }
	public void trim() { throw new UnsupportedOperationException("issue 3"); }
	public void resetRecord() { throw new UnsupportedOperationException("issue 3"); }
	public File getRecordFile() { throw new UnsupportedOperationException("issue 3"); }
}
