/*
 * Stand-in for the media server that hosts these streams: its licence counters (one per licence
 * type), the transcoders it runs, and the start (main), which plays the host's part: it creates
 * the vhost, the application and a stream, and publishes an FLV file through the stream as a
 * publisher's connection would.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.VHost;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server
{
	private static Server instance = new Server();

	private Map<Integer, LicenseCounter> licenseCounters = new HashMap<Integer, LicenseCounter>();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	public static Server getInstance()
	{
		return instance;
	}

	public synchronized LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter counter = licenseCounters.get(licenseType);
		if (counter == null)
			licenseCounters.put(licenseType, counter = new LicenseCounter());
		return counter;
	}

	public synchronized void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		liveStreamTranscoders.add(liveStreamTranscoder);
	}

	public synchronized void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		liveStreamTranscoders.remove(liveStreamTranscoder);
	}

	/*
	 * Hand one tag to a stream as a publisher's connection does: its size and timecode,
	 * the start of the packet, then its body in chunks of at most 128 bytes.
	 */
	public static void publish(MediaStream stream, int type, long timecode, byte[] data)
	{
		stream.setPacketHeader(type, data.length, timecode);
		if (type == 8)
			stream.startAudioPacket();
		else if (type == 9)
			stream.startVideoPacket();
		else
			stream.startDataPacket();
		for(int pos=0;pos<data.length;pos+=128)
		{
			int len = Math.min(128, data.length-pos);
			if (type == 8)
				stream.addAudioData(data, pos, len);
			else if (type == 9)
				stream.addVideoData(data, pos, len);
			else
				stream.addDataData(data, pos, len);
		}
	}

	/*
	 * The tags of an FLV file, each as a packet with its type, body and timecode.
	 */
	public static List<AMFPacket> readFLV(File file) throws IOException
	{
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			byte[] header = new byte[9];
			in.readFully(header);
			in.skipBytes(header[8] - 9 + 4);
			while(true)
			{
				int type = in.read();
				if (type < 0)
					break;
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				long timecode = ((in.readUnsignedShort() << 8) | in.readUnsignedByte()) | ((long)in.readUnsignedByte() << 24);
				in.skipBytes(3);
				AMFPacket tag = new AMFPacket(type & 0x1F, 0, size);
				in.readFully(tag.getData());
				tag.setAbsTimecode(timecode);
				tags.add(tag);
				in.skipBytes(4);
			}
		}
		catch(EOFException e)
		{
		}
		finally
		{
			in.close();
		}
		return tags;
	}

	/*
	 * The host's application "live": a vhost that defines the packetizer "httpstreamer", the transcoder
	 * "transcoder" and the DVR recorder "dvr" (the stand-ins), and the application's streams.
	 */
	public static ApplicationInstance createApplication(String streamStorageDir)
	{
		VHost vhost = new VHost();
		vhost.getLiveStreamPacketizerList().put("httpstreamer", new LiveStreamPacketizerItem("httpstreamer", "com.lanteza.wms.httpstreamer.LiveStreamPacketizerHTTP", false));
		vhost.getLiveStreamTranscoderList().put("transcoder", new LiveStreamTranscoderItem("transcoder", "com.lanteza.wms.transcoder.model.LiveStreamTranscoder"));
		vhost.getDvrRecorderList().put("dvr", new LiveStreamPacketizerItem("dvr", "com.lanteza.wms.dvr.LiveStreamDvrRecorder", false));
		ApplicationInstance appInstance = new ApplicationInstance(vhost, "live", streamStorageDir);
		appInstance.setStreams(new MediaStreamMap(appInstance));
		return appInstance;
	}

	/*
	 * Name a new stream, give it its properties (name=value) and init it in an application's streams.
	 */
	public static <T extends MediaStream> T createStream(T stream, MediaStreamMap streams, String name, String... properties)
	{
		WMSProperties props = new WMSProperties();
		for(String property : properties)
			props.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=')+1));
		stream.setName(name);
		stream.init(streams, 1, props);
		return stream;
	}

	/*
	 * java -cp target/classes com.lanteza.wms.server.Server FILE.flv [live|liverecord] [name=value ...]
	 */
	public static void main(String[] args) throws IOException
	{
		File file = new File(args[0]);
		String type = args.length > 1 ? args[1] : "live";
		ApplicationInstance appInstance = createApplication("content");
		MediaStream stream = createStream(type.equals("liverecord") ? new MediaStreamLiveRecord() : new MediaStreamLive(), appInstance.getStreams(),
				file.getName().replaceFirst("\\.[^.]*$", ""), Arrays.copyOfRange(args, Math.min(2, args.length), args.length));

		List<AMFPacket> tags = readFLV(file);
		for(AMFPacket tag : tags)
			publish(stream, tag.getType(), tag.getAbsTimecode(), tag.getData());
		stream.flush();

		List<AMFPacket> playPackets = stream.getPlayPackets();
		System.out.println("Published " + tags.size() + " tags to " + type + " stream " + stream.getContextStr());
		System.out.println("Play packets: " + playPackets.size());
		if (playPackets.size() > 0)
		{
			System.out.println("First timecode: " + playPackets.get(0).getAbsTimecode() + ", last timecode: " + playPackets.get(playPackets.size()-1).getAbsTimecode());
			AMFPacket keyFrame = stream.getLastKeyFrame();
			System.out.println("Last key frame timecode: " + (keyFrame == null ? "none" : Long.toString(keyFrame.getAbsTimecode())));
		}
		stream.close();

		if (stream instanceof MediaStreamRecord)
		{
			File recordFile = ((MediaStreamRecord)stream).getRecordFile();
			System.out.println("Recorded to " + recordFile + ": " + readFLV(recordFile).size() + " tags");
		}
	}
}
