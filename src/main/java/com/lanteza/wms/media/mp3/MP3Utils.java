package com.lanteza.wms.media.mp3;

public class MP3Utils
{
	/*
	 * MPEG audio layer 1, 2, 3 as MPEG-4 audio object type 32, 33, 34 (0 for any other value).
	 */
	public static int layerToObjectType(int layer)
	{
		return layer >= 1 && layer <= 3 ? 31 + layer : 0;
	}
}
