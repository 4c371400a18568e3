/*
 * Parses and rewrites H.264 data held in length-prefixed form. decodeAVCC reads an
 * AVCDecoderConfigurationRecord and walks its first SPS bit by bit with BitReader to get size,
 * cropping and frame rate, while breakApartAVCC copies the parameter sets out. splitNALs,
 * writeNAL, escape and unescape are shared pieces that H264SEIMessages also uses.
 * fixH264VideoNALLenStartcodeMix turns a frame that mixes start codes and length prefixes into one
 * with 4-byte lengths only.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;

public class H264Utils
{
	// profiles whose SPS holds chroma_format_idc, bit depths and scaling lists (sorted)
	private static final int[] HIGH_PROFILES = {44, 83, 86, 100, 110, 118, 122, 128, 134, 135, 138, 139, 244};

	/*
	 * AVCDecoderConfigurationRecord: profile, level, NAL unit length size and what its first SPS says.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		// Byte 0 is configurationVersion, and any value but 1 gives null; byte 2, profile
		// compatibility, is skipped.
		if (data[offset] != 1)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset+1] & 0xFF;
		info.levelIDC = data[offset+3] & 0xFF;
		// The low 2 bits hold lengthSizeMinusOne, so 0xFF gives 4-byte lengths and 0xFD gives
		// 2-byte lengths.
		info.nalUnitLen = (data[offset+4] & 0x03) + 1;
		if ((data[offset+5] & 0x1F) > 0)
		{
			// The low 5 bits of byte 5 count the SPSs; the first SPS has its 2-byte length at 6
			// and its bytes from 8, and unescaping lets the bit reader see the raw syntax.
			byte[] sps = unescape(data, offset+8, BufferUtils.byteArrayToInt(data, offset+6, 2));
			decodeSPS(info, new BitReader(sps, 0, sps.length));
		}
		return info;
	}

	private static void decodeSPS(H264CodecConfigInfo info, BitReader b)
	{
		// Fields are read in SPS order even when discarded, since each readUE length depends on
		// the data; an SPS cut short throws IndexOutOfBoundsException from BitReader.
		b.read(8);	// NAL header
		int profile = b.read(8);
		b.read(16);	// constraint flags, level
		b.readUE();	// seq_parameter_set_id
		int chroma = 1;
		// binarySearch needs HIGH_PROFILES sorted; for all other profiles chroma stays 1 (4:2:0).
		if (Arrays.binarySearch(HIGH_PROFILES, profile) >= 0)
		{
			chroma = b.readUE();
			if (chroma == 3)
				b.read(1);	// separate_colour_plane_flag
			b.readUE();	// bit_depth_luma_minus8
			b.readUE();	// bit_depth_chroma_minus8
			b.read(1);	// qpprime_y_zero_transform_bypass_flag
			if (b.read(1) == 1)	// seq_scaling_matrix_present_flag
			{
				// 8 lists, or 12 for 4:4:4; the first 6 are 4x4 lists with 16 entries and the rest
				// 8x8 lists with 64.
				for(int i=0;i<(chroma == 3 ? 12 : 8);i++)
				{
					if (b.read(1) == 0)
						continue;
					// scaling list: delta_scale until the next scale is 0
					for(int j=0,scale=8;j<(i < 6 ? 16 : 64);j++)
					{
						int k = b.readUE();
						// k is mapped to the signed value (1 to +1, 2 to -1, 3 to +2), and adding
						// 256 before % keeps the result in 0..255: 8 - 10 + 256 gives 254. A next
						// scale of 0 means no further deltas are coded.
						scale = (scale + ((k & 1) == 1 ? (k+1)/2 : -(k/2)) + 256) % 256;
						if (scale == 0)
							break;
					}
				}
			}
		}
		b.readUE();	// log2_max_frame_num_minus4
		int pocType = b.readUE();
		if (pocType == 0)
			b.readUE();	// log2_max_pic_order_cnt_lsb_minus4
		else if (pocType == 1)
		{
			// Delta flag, two offsets, then one offset per frame in the cycle; the signed fields
			// are read with readUE, which consumes the same number of bits.
			b.read(1);
			b.readUE();
			b.readUE();
			for(int i=b.readUE();i>0;i--)
				b.readUE();
		}
		b.readUE();	// max_num_ref_frames
		b.read(1);	// gaps_in_frame_num_value_allowed_flag
		// Width comes in macroblocks: pic_width_in_mbs_minus1 = 79 gives 80*16 = 1280.
		info.width = (b.readUE() + 1) * 16;
		int mapUnits = b.readUE() + 1;
		int frameMbsOnly = b.read(1);
		// Without frame_mbs_only each map unit is a field pair, which doubles the height: 34 map
		// units with the flag 0 give 2*34*16 = 1088.
		info.height = (2 - frameMbsOnly) * mapUnits * 16;
		if (frameMbsOnly == 0)
			b.read(1);	// mb_adaptive_frame_field_flag
		b.read(1);	// direct_8x8_inference_flag
		info.displayWidth = info.width;
		info.displayHeight = info.height;
		if (b.read(1) == 1)	// frame_cropping_flag: left, right, top, bottom
		{
			// Crop offsets are in chroma units: 2 pixels across for 4:2:0 and 4:2:2, 2 down for
			// 4:2:0, doubled again for field coding. A 1088 height with a bottom offset of 4 at
			// progressive 4:2:0 gives 1080.
			info.displayWidth -= (b.readUE() + b.readUE()) * (chroma == 1 || chroma == 2 ? 2 : 1);
			info.displayHeight -= (b.readUE() + b.readUE()) * (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
		}
		if (b.read(1) == 0)	// vui_parameters_present_flag
			return;
		// && short-circuits, so the 8-bit idc is read only when aspect_ratio_info_present_flag is
		// 1, and the 32 SAR bits only for idc 255.
		if (b.read(1) == 1 && b.read(8) == 255)	// aspect_ratio_idc Extended_SAR
			b.read(32);
		if (b.read(1) == 1)	// overscan_info_present_flag
			b.read(1);
		// The 5 bits are video_format (3), the full-range flag and
		// colour_description_present_flag; the 24 bits are primaries, transfer and matrix.
		if (b.read(1) == 1 && (b.read(5) & 1) == 1)	// video_signal_type, colour_description
			b.read(24);
		if (b.read(1) == 1)	// chroma_loc_info_present_flag
		{
			b.readUE();
			b.readUE();
		}
		if (b.read(1) == 1)	// timing_info_present_flag
		{
			// Each 32-bit field is read as two 16-bit halves so the unsigned value fits in a long;
			// a single read(32) would overflow an int.
			long numUnitsInTick = b.read(16) * 65536L + b.read(16);
			long timeScale = b.read(16) * 65536L + b.read(16);
			// timeScale / (2 * num_units_in_tick): 60000 and 1001 give 60000 / 2002, about 29.97.
			info.frameRate = timeScale / (2.0 * numUnitsInTick);
		}
	}

	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		// Skips the 6 fixed header bytes; each parameter set is a 2-byte length followed by its
		// bytes, and only the first SPS is kept although every SPS is stepped over.
		int pos = offset + 6;
		for(int i=data[offset+5] & 0x1F;i>0;i--)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 2);
			if (parts.sps == null)
				parts.sps = Arrays.copyOfRange(data, pos+2, pos+2+size);
			pos += 2 + size;
		}
		parts.ppss = new ArrayList<byte[]>();
		// The PPS count byte follows the last SPS, and all 8 of its bits are used.
		for(int i=data[pos++] & 0xFF;i>0;i--)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 2);
			parts.ppss.add(Arrays.copyOfRange(data, pos+2, pos+2+size));
			pos += 2 + size;
		}
		return parts;
	}

	/*
	 * The whole tag body again, every NAL unit 4-byte-length-prefixed. A start code (mode bit 1: 00 00 01,
	 * bit 2: 00 00 00 01) is taken for one unless the bytes read as a length end exactly where the frame or
	 * the next unit (00 ...) starts; a start-code NAL unit ends where 00 00 00..02 (a start code or a length) begins.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int mode)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 32);
		// The bytes before offset are copied unchanged ahead of the rewritten units.
		out.write(data, 0, offset);
		int end = offset + len;
		int pos = offset;
		while(pos < end)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 4);
			int next = pos + 4 + size;
			// A value of exactly 1 is 00 00 00 01 and a top three bytes of 00 00 01 is the 3-byte
			// code; mode selects which of these forms are looked for.
			int startCode = ((mode & 2) != 0 && size == 1) ? 4 : ((mode & 1) != 0 && (size >>> 8) == 1) ? 3 : 0;
			// A start-code guess is rejected when the same 4 bytes also read as a length over 1
			// that lands exactly on the end or on a 00 byte, where the next prefix would begin.
			if (startCode > 0 && !(size > 1 && next <= end && (next == end || data[next] == 0)))
			{
				pos += startCode;
				// A start-code unit runs to the end or to the next 00 00 followed by 00, 01 or 02.
				for(next=pos;next<end && !(next+2 < end && data[next] == 0 && data[next+1] == 0 && (data[next+2] & 0xFF) < 3);next++);
			}
			else
				pos += 4;
			// Every unit is written again with a 4-byte length, whatever form it came in.
			writeNAL(out, data, pos, next-pos, 4);
			pos = next;
		}
		return out.toByteArray();
	}

	public static int extractFrameType(byte[] data, int offset, int len, int nalLen)
	{
		// Returns 1 as soon as a type 5 slice appears; a type 1 slice gives 2 when its nal_ref_idc
		// bits are nonzero and 3 otherwise, and once 2 is set it stays; with no slice the result
		// is -1.
		int frameType = -1;
		for(int[] nal : splitNALs(data, offset, len, nalLen))
		{
			int header = data[nal[0]];
			if ((header & 0x1F) == 5)
				return 1;
			if ((header & 0x1F) == 1 && frameType != 2)
				frameType = (header & 0x60) != 0 ? 2 : 3;
		}
		return frameType;
	}

	// {start, size} of each length-prefixed NAL unit
	static List<int[]> splitNALs(byte[] data, int offset, int len, int nalLen)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		for(int pos=offset+nalLen;pos<end;)
		{
			// The top bit is masked off and the size is clamped to the bytes left, so a length
			// bigger than the rest gives a last unit cut at end.
			int size = Math.min(BufferUtils.byteArrayToInt(data, pos-nalLen, nalLen) & 0x7FFFFFFF, end-pos);
			nals.add(new int[]{pos, size});
			// The loop starts past the first prefix, and bytes left at the end that are too few
			// for a prefix plus one byte are ignored.
			pos += size + nalLen;
		}
		return nals;
	}

	static void writeNAL(ByteArrayOutputStream out, byte[] data, int offset, int len, int nalLen)
	{
		byte[] size = new byte[nalLen];
		// intToByteArray writes big-endian and keeps only the low nalLen bytes, so the length has
		// to fit in them.
		BufferUtils.intToByteArray(len, size, 0, nalLen);
		out.write(size, 0, nalLen);
		out.write(data, offset, len);
	}

	// drops emulation prevention bytes (00 00 03)
	static byte[] unescape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for(int i=offset;i<offset+len;i++)
		{
			// After two zeros a 03 is dropped and the count restarts: 00 00 03 01 becomes 00 00
			// 01.
			if (zeros >= 2 && data[i] == 3)
				zeros = 0;
			else
			{
				out.write(data[i]);
				zeros = data[i] == 0 ? zeros+1 : 0;
			}
		}
		return out.toByteArray();
	}

	// adds emulation prevention bytes
	static byte[] escape(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		int zeros = 0;
		for(byte b : data)
		{
			// After two zeros any byte from 00 to 03 gets a 03 in front of it: 00 00 01 becomes 00
			// 00 03 01.
			if (zeros >= 2 && (b & 0xFF) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros+1 : 0;
		}
		return out.toByteArray();
	}
}
