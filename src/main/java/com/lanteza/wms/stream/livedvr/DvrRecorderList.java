package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;

public class DvrRecorderList extends HashMap<String, DvrRecorderItem>
{
	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return get(name);
	}
}
