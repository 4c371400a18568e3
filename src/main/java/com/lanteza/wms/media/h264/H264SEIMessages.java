/*
 * Reads the SEI messages out of a length-prefixed H.264 frame, lets callers change, add or remove
 * them, and writes them back as a single SEI NAL unit. extractSEIMessages splits the frame's NAL
 * units, unescapes each SEI unit and parses its variable-length type and size fields;
 * injectSEIMessages reverses those steps and rebuilds the frame inside the packet. The modified
 * flag records whether any set, add or remove call has happened.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

/*
 * The SEI messages (payload type and payload, without emulation prevention) of one H.264 frame, for listeners.
 */
public class H264SEIMessages
{
	private List<Integer> payloadTypes = new ArrayList<Integer>();
	private List<byte[]> payloads = new ArrayList<byte[]>();
	private boolean modified = false;

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		H264SEIMessages msgs = new H264SEIMessages();
		byte[] data = packet.getData();
		// The first 5 bytes of the tag body come before the NAL units; nal[0] is the offset of a
		// unit's header byte and nal[1] its size.
		for(int[] nal : H264Utils.splitNALs(data, 5, packet.getSize()-5, nalLen))
		{
			if ((data[nal[0]] & 0x1F) != 6)
				continue;
			// Unescaping the bytes after the header first means the 00 00 03 removal happens
			// before sizes are counted, so payload lengths match the sizes in the message headers.
			byte[] rbsp = H264Utils.unescape(data, nal[0]+1, nal[1]-1);
			// the last byte is rbsp_trailing_bits
			for(int pos=0;pos<rbsp.length-1;)
			{
				int type = 0;
				// Type and size are each the sum of bytes up to and including the first byte that
				// is not 0xFF: FF FF 05 gives 255+255+5 = 515.
				do
					type += rbsp[pos] & 0xFF;
				while((rbsp[pos++] & 0xFF) == 0xFF);
				int size = 0;
				do
					size += rbsp[pos] & 0xFF;
				while((rbsp[pos++] & 0xFF) == 0xFF);
				msgs.payloadTypes.add(type);
				// copyOfRange pads with zeros when size runs past the end of the RBSP, so such a
				// payload comes back zero-filled rather than throwing.
				msgs.payloads.add(Arrays.copyOfRange(rbsp, pos, pos+size));
				pos += size;
			}
		}
		// Returns null, not an empty object, when the frame holds no SEI message, so callers must
		// check for it.
		return msgs.payloads.isEmpty() ? null : msgs;
	}

	public int size()
	{
		return payloads.size();
	}

	public int getPayloadType(int index)
	{
		return payloadTypes.get(index);
	}

	public byte[] getPayload(int index)
	{
		return payloads.get(index);
	}

	public void setMessage(int index, int payloadType, byte[] payload)
	{
		payloadTypes.set(index, payloadType);
		payloads.set(index, payload);
		modified = true;
	}

	public void addMessage(int payloadType, byte[] payload)
	{
		payloadTypes.add(payloadType);
		payloads.add(payload);
		modified = true;
	}

	public void removeMessage(int index)
	{
		payloadTypes.remove(index);
		payloads.remove(index);
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	/*
	 * Replaces the frame's SEI NAL units with one holding these messages, where the first SEI (or slice) was.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		ByteArrayOutputStream sei = new ByteArrayOutputStream();
		// 0x06 is a NAL header with type 6 (SEI) and nal_ref_idc 0; the 0x80 written after the
		// messages is the RBSP stop bit.
		sei.write(0x06);
		for(int i=0;i<payloads.size();i++)
		{
			writeValue(sei, payloadTypes.get(i));
			writeValue(sei, payloads.get(i).length);
			sei.write(payloads.get(i), 0, payloads.get(i).length);
		}
		sei.write(0x80);
		// Escaping runs after the whole unit is built, so the type and size bytes are protected as
		// well as the payloads.
		byte[] seiNAL = H264Utils.escape(sei.toByteArray());

		byte[] data = packet.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + seiNAL.length);
		out.write(data, 0, 5);
		// With no messages left nothing is inserted, and the frame simply loses its SEI units.
		boolean written = payloads.isEmpty();
		for(int[] nal : H264Utils.splitNALs(data, 5, packet.getSize()-5, nalLen))
		{
			int type = data[nal[0]] & 0x1F;
			// The new unit goes in before the first unit of type 1 to 6, that is the first
			// existing SEI or slice; a frame with none of those gets no SEI unit.
			if (!written && type >= 1 && type <= 6)
			{
				H264Utils.writeNAL(out, seiNAL, 0, seiNAL.length, nalLen);
				written = true;
			}
			// Every old SEI unit is dropped; all other units, including any before the insertion
			// point, are copied unchanged.
			if (type != 6)
				H264Utils.writeNAL(out, data, nal[0], nal[1], nalLen);
		}
		packet.setDataBuffer(out.toByteArray());
	}

	private static void writeValue(ByteArrayOutputStream out, int value)
	{
		// Writes the same FF-run form the reader sums: 515 becomes FF FF 05, and 255 becomes FF
		// 00.
		for(;value>=255;value-=255)
			out.write(255);
		out.write(value);
	}
}
