package com.lanteza.wms.media.mp3;

public class MP3Utils
{
	public static int layerToObjectType(int layer) { throw new UnsupportedOperationException("issue 4"); }
}
