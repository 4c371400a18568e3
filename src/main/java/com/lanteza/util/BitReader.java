package com.lanteza.util;

/*
 * Reads the bits of a byte range, most significant bit first; reading past the range throws.
 */
public class BitReader
{
	private byte[] data;
	private int bitPos;
	private int bitEnd;

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.bitPos = offset*8;
		this.bitEnd = (offset+len)*8;
	}

	public int read(int bits)
	{
		int ret = 0;
		for(int i=0;i<bits;i++)
		{
			if (bitPos >= bitEnd)
				throw new IndexOutOfBoundsException("read past the end of the data");
			ret = (ret << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
			bitPos++;
		}
		return ret;
	}

	// exp-Golomb unsigned
	public int readUE()
	{
		int zeros = 0;
		while(read(1) == 0)
			zeros++;
		return (1 << zeros) - 1 + read(zeros);
	}
}
