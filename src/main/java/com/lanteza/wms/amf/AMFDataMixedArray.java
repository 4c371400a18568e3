package com.lanteza.wms.amf;

/*
 * An AMF0 ECMA array: an object written with its count in front.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return 8;
	}
}
