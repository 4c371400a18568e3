package com.lanteza.wms.amf;

public class AMFDataItem extends AMFData
{
	public AMFDataItem(String value) { throw new UnsupportedOperationException("issue 5"); }
	public int getType() { throw new UnsupportedOperationException("issue 5"); }
}
