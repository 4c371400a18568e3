/*
 * Stand-in for JLayer's MP3 header data (outside code no registry serves): the fields of one MP3 frame header.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_mode = 0;
	public int h_layer = 0;
}
