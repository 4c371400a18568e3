/*
 * Collects a body whose size is fixed at construction through repeated addData calls, with filled
 * counting the bytes that have arrived. Timecodes and a sequence number travel alongside for
 * whoever handles the packet. setDataBuffer swaps in a finished body, as
 * H264SEIMessages.injectSEIMessages does after rebuilding a frame.
 */
package com.lanteza.wms.amf;

/*
 * One FLV tag body (audio 8, video 9, data 18), assembled from the chunks it arrives in.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private byte[] data = null;
	private int filled = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.data = new byte[size];
	}

	/*
	 * Append a chunk; returns the number of bytes still missing (0 = complete).
	 */
	public int addData(byte[] buf, int offset, int len)
	{
		// Clamping to the missing count drops any surplus in the chunk, so filled never passes
		// data.length: with size 100 and 90 filled, a 30-byte chunk copies 10 and returns 0.
		len = Math.min(len, getMissing());
		System.arraycopy(buf, offset, data, filled, len);
		filled += len;
		return getMissing();
	}

	public int getMissing()
	{
		return data.length - filled;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		// The new buffer counts as completely filled, and getSize now reports its length.
		this.filled = data.length;
	}

	public int getSize()
	{
		return data.length;
	}

	public int getFirstByte()
	{
		// Needs at least one byte of data (getSecondByte needs two); an empty body throws
		// ArrayIndexOutOfBoundsException.
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return data[1] & 0xFF;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public int getType()
	{
		return type;
	}

	public int getSrc()
	{
		return src;
	}
}
