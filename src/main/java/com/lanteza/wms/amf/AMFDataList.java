package com.lanteza.wms.amf;

public class AMFDataList
{
	public AMFDataList() { throw new UnsupportedOperationException("issue 5"); }
	public AMFDataList(byte[] data) { throw new UnsupportedOperationException("issue 5"); }
	public AMFDataList(byte[] data, int offset, int len) { throw new UnsupportedOperationException("issue 5"); }
	public int size() { throw new UnsupportedOperationException("issue 5"); }
	public AMFData get(int index) { throw new UnsupportedOperationException("issue 5"); }
	public String getString(int index) { throw new UnsupportedOperationException("issue 5"); }
	public void remove(int index) { throw new UnsupportedOperationException("issue 5"); }
	public void add(AMFData value) { throw new UnsupportedOperationException("issue 5"); }
	public byte[] serialize() { throw new UnsupportedOperationException("issue 5"); }
}
