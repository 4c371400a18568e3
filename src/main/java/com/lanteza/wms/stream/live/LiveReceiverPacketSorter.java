package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/*
 * Holds the packets of a live stream until their sort window has passed, then gives them
 * out in timecode order (arrival order between equal timecodes).
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet = null;
		long arrivalTime = 0;
		long order = 0;

		SortItem(AMFPacket packet, long arrivalTime, long order)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
			this.order = order;
		}
	}

	private List<SortItem> items = new ArrayList<SortItem>();
	private long count = 0;

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		add(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		add(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		add(packet, arrivalTime);
	}

	private synchronized void add(AMFPacket packet, long arrivalTime)
	{
		items.add(new SortItem(packet, arrivalTime, count++));
	}

	/*
	 * The packets that arrived at least sortWindow ms before now, each given out once.
	 */
	public synchronized List getPackets(long now, int sortWindow)
	{
		List<SortItem> ready = new ArrayList<SortItem>();
		Iterator<SortItem> iter = items.iterator();
		while(iter.hasNext())
		{
			SortItem item = iter.next();
			if (item.arrivalTime + sortWindow <= now)
			{
				ready.add(item);
				iter.remove();
			}
		}

		Collections.sort(ready, new Comparator<SortItem>()
		{
			public int compare(SortItem a, SortItem b)
			{
				int ret = Long.compare(a.packet.getAbsTimecode(), b.packet.getAbsTimecode());
				return ret != 0 ? ret : Long.compare(a.order, b.order);
			}
		});

		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		for(SortItem item : ready)
			ret.add(item.packet);
		return ret;
	}
}
