/*
 * Each media type keeps its own pending packet that fills chunk by chunk; once complete, writeTag
 * appends it as an FLV tag to one shared output that is opened lazily, flushed by trim and closed
 * by close or shutdown. Writing, flushing, closing and resetRecord synchronize on the stream, so
 * tags of different types never interleave bytes, and timecodes are shifted by the offset
 * resetRecord sets.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Records a published stream: each tag, assembled from its chunks, is appended to
 * <stream storage folder>/<stream name>.flv, opened at the first tag.
 */
public abstract class MediaStreamRecord extends MediaStream
{
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	private DataOutputStream out = null;
	private long lastTC = 0;
	private long tcOffset = 0;

	public void addVideoData(byte[] data, int offset, int size)
	{
		videoPacket = addData(videoPacket, 9, videoSize, videoTC, data, offset, size);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		dataPacket = addData(dataPacket, getDataType(), dataSize, dataTC, data, offset, size);
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		audioPacket = addData(audioPacket, 8, audioSize, audioTC, data, offset, size);
	}

	// a new tag starts when nothing is pending; returns the tag still pending, null once written
	private AMFPacket addData(AMFPacket packet, int type, int len, long tc, byte[] data, int offset, int size)
	{
		// A tag's first chunk creates the packet sized to the whole tag, so later chunks only fill
		// it.
		if (packet == null)
		{
			packet = new AMFPacket(type, getSrc(), len);
			packet.setAbsTimecode(tc);
		}
		// While addData returns nonzero the tag is incomplete and stays pending.
		if (packet.addData(data, offset, size) != 0)
			return packet;
		writeTag(packet);
		return null;
	}

	private synchronized void writeTag(AMFPacket packet)
	{
		try
		{
			if (out == null)
			{
				File file = getRecordFile();
				// a stream name may hold folders, but none outside the storage folder
				if (!file.getCanonicalFile().toPath().startsWith(new File(getStreams().getAppInstance().getStreamStorageDir()).getCanonicalFile().toPath()))
					throw new IOException("outside the stream storage folder: " + getName());
				// Creates any folders a stream name such as a/b holds.
				file.getParentFile().mkdirs();
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				// FLV version 1, audio and video, header size 9, previous tag size 0
				out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
			}
			// After resetRecord, a tag at 0 with lastTC 5000 is written at 5000.
			long tc = packet.getAbsTimecode() + tcOffset;
			lastTC = Math.max(lastTC, tc);
			// Tag type in the top byte, 24-bit data size below: video of 300 bytes gives
			// 0x0900012C.
			out.writeInt((packet.getType() << 24) | packet.getSize());
			// Low 24 bits, then the extended high byte: tc 0x01000010 becomes 0x00001001.
			out.writeInt((int)(((tc & 0xFFFFFF) << 8) | ((tc >> 24) & 0xFF)));
			// Stream id, always zero.
			out.write(new byte[3]);
			out.write(packet.getData());
			// Previous tag size: the data plus the 11-byte tag header.
			out.writeInt(packet.getSize() + 11);
		}
		catch(IOException e)
		{
			// Errors are only logged and the tag is lost; when opening fails out stays null, so
			// the next tag tries again.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("MediaStreamRecord.writeTag[" + getContextStr() + "]: " + e.toString());
		}
	}

	public int getVideoMissing()
	{
		AMFPacket packet = videoPacket;
		// Read into a local so the null test and getMissing use the same packet even if writing
		// clears the field meanwhile.
		return packet == null ? videoSize : packet.getMissing();
	}

	public int getDataMissing()
	{
		AMFPacket packet = dataPacket;
		return packet == null ? dataSize : packet.getMissing();
	}

	public int getAudioMissing()
	{
		AMFPacket packet = audioPacket;
		return packet == null ? audioSize : packet.getMissing();
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public void publish()
	{
	}

	public synchronized void trim()
	{
		try
		{
			// Flushes buffered tags to disk without closing, so recording carries on.
			if (out != null)
				out.flush();
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("MediaStreamRecord.trim[" + getContextStr() + "]: " + e.toString());
		}
	}

	// the publisher's timecodes start again from 0: carry on from the last one written
	public synchronized void resetRecord()
	{
		tcOffset = lastTC;
	}

	public File getRecordFile()
	{
		return new File(getStreams().getAppInstance().getStreamStorageDir(), getName() + ".flv");
	}

	public void close()
	{
		closeFile();
		super.close();
	}

	public void shutdown()
	{
		closeFile();
		super.shutdown();
	}

	private synchronized void closeFile()
	{
		try
		{
			if (out != null)
				out.close();
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("MediaStreamRecord.close[" + getContextStr() + "]: " + e.toString());
		}
		// Cleared even when close fails, so nothing more is written to the old handle.
		out = null;
	}
}
