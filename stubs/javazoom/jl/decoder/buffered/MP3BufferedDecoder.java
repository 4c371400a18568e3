/*
 * Stand-in for JLayer's buffered MP3 decoder (outside code no registry serves): MP3 frame header parsing only,
 * written from its callers.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	/*
	 * The 4 header bytes as an int when they start with the 11 sync bits, else 0 (b is not used).
	 */
	public static int syncHeader(byte b, byte[] headerBuf, MP3HeaderData header)
	{
		int headerInt = ((headerBuf[0] & 0xFF) << 24) | ((headerBuf[1] & 0xFF) << 16) | ((headerBuf[2] & 0xFF) << 8) | (headerBuf[3] & 0xFF);
		return (headerInt & 0xFFE00000) == 0xFFE00000 ? headerInt : 0;
	}

	/*
	 * Fills header from the header int (i is not used).
	 */
	public static void decodeHeader(int headerInt, int i, MP3HeaderData header)
	{
		header.h_version = (headerInt >>> 19) & 3;
		header.h_layer = 4 - ((headerInt >>> 17) & 3);
		header.h_bitrate_index = (headerInt >>> 12) & 15;
		header.h_sample_frequency = (headerInt >>> 10) & 3;
		header.h_padding_bit = (headerInt >>> 9) & 1;
		header.h_mode = (headerInt >>> 6) & 3;
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		if (header.h_layer == 1)
			return 384;
		return header.h_layer == 3 && header.h_version != 3 ? 576 : 1152;
	}

	/*
	 * MPEG-2 halves the MPEG-1 rates, MPEG-2.5 quarters them.
	 */
	public static int frequency(MP3HeaderData header)
	{
		return FREQUENCIES[header.h_sample_frequency] >> (header.h_version == 3 ? 0 : (header.h_version == 2 ? 1 : 2));
	}
}
