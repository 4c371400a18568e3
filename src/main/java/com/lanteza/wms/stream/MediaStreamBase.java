package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// licence information: none is loaded, there is no licence key
	public static Map sinfo = new HashMap();
}
