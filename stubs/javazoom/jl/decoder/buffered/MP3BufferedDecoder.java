/*
 * Stand-in for JLayer's buffered MP3 decoder (outside code no registry serves): MP3 frame header parsing only.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static int syncHeader(byte b, byte[] headerBuf, MP3HeaderData header) { throw new UnsupportedOperationException("issue 4"); }
	public static void decodeHeader(int headerInt, int i, MP3HeaderData header) { throw new UnsupportedOperationException("issue 4"); }
	public static int samples_per_frame(MP3HeaderData header) { throw new UnsupportedOperationException("issue 4"); }
	public static int frequency(MP3HeaderData header) { throw new UnsupportedOperationException("issue 4"); }
}
