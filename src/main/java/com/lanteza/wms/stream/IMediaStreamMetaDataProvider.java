package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	/*
	 * Add what a new player gets first (the stream's metadata) to its queue.
	 */
	public void onStreamStart(List targetQueue, long sendTime);
}
