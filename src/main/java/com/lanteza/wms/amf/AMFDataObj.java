package com.lanteza.wms.amf;

import java.util.List;

public class AMFDataObj extends AMFData
{
	public int getType() { throw new UnsupportedOperationException("issue 5"); }
	public List getKeys() { throw new UnsupportedOperationException("issue 5"); }
	public AMFData get(String key) { throw new UnsupportedOperationException("issue 5"); }
	public void put(String key, AMFData value) { throw new UnsupportedOperationException("issue 5"); }
}
