/*
 * Stand-in for JLayer's MP3 header data (outside code no registry serves): the fields of one MP3 frame header,
 * written from its callers.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_version = 0; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
	public int h_layer = 0; // 1, 2 or 3
	public int h_sample_frequency = 0; // sampling rate index
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0; // 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
}
