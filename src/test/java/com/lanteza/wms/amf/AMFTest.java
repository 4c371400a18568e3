/*
 * Tests AMF0 parsing and writing and how a live stream treats published metadata. A listener
 * records every metadata packet it is given, helpers build raw AMF bytes and metadata tags, and
 * show renders a parsed packet as a string to compare. The tests publish tags through
 * Server.publish, then check the listener's packets, the play list and what a new player's queue
 * gets first.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import com.lanteza.wms.TestHost;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.live.MediaStreamLive;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class AMFTest
{
	/**
	 * Shared by every stream a test creates, so indexes run on across streams within one test.
	 */
	List<AMFPacket> got = new ArrayList<AMFPacket>();

	MediaStreamLive stream(String... props)
	{
		MediaStreamLive stream = TestHost.stream(new MediaStreamLive(), props);
		stream.addClientListener(new IMediaStreamActionNotify()
		{
			public void onCodecInfoAudio(IMediaStream s, MediaCodecInfoAudio c) {}
			public void onCodecInfoVideo(IMediaStream s, MediaCodecInfoVideo c) {}
			public void onMetaData(IMediaStream s, AMFPacket p) { got.add(p); }
		});
		return stream;
	}

	// Strings as u16 length + UTF-8, Integers as one byte, Doubles as 8 bytes
	static byte[] amf(Object... parts) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for(Object part : parts)
		{
			if (part instanceof String)
				AMFData.writeString(out, (String)part, false);
			else if (part instanceof Double)
				out.writeDouble((Double)part);
			else
				out.writeByte((Integer)part);
		}
		return bytes.toByteArray();
	}

	// a metadata tag: [@setDataFrame,] onMetaData, object {key: number, ...}
	static byte[] meta(boolean setDataFrame, Object... kv) throws Exception
	{
		AMFDataList list = new AMFDataList();
		if (setDataFrame)
			list.add(new AMFDataItem("@setDataFrame"));
		list.add(new AMFDataItem("onMetaData"));
		AMFDataObj obj = new AMFDataObj();
		for(int i=0;i<kv.length;i+=2)
			obj.put((String)kv[i], new AMFDataItem(0, (double)(Integer)kv[i+1]));
		list.add(obj);
		return list.serialize();
	}

	// handler names and values of a data packet, e.g. "[onMetaData, {a=1.0}]"
	static String show(AMFPacket packet) throws Exception
	{
		AMFDataList list = new AMFDataList(packet.getData());
		List<Object> ret = new ArrayList<Object>();
		for(int i=0;i<list.size();i++)
		{
			if (list.get(i) instanceof AMFDataObj)
			{
				AMFDataObj obj = (AMFDataObj)list.get(i);
				Map<Object, Object> map = new LinkedHashMap<Object, Object>();
				for(Object key : obj.getKeys())
					map.put(key, ((AMFDataItem)obj.get((String)key)).getValue());
				ret.add(map);
			}
			else
				ret.add(list.getString(i));
		}
		return ret.toString();
	}

	@Test
	public void sampleMetaDataReachesListenersAndNewPlayers() throws Exception
	{
		MediaStreamLive stream = stream();
		byte[] md = Server.readFLV(new File("sample/sample.flv")).get(0).getData();
		// Two bytes that do not parse as AMF0 go first, to check they pass through untouched.
		Server.publish(stream, 18, 0, TestHost.bytes(0x07, 0x01));
		Server.publish(stream, 18, 40, md);
		stream.flush();

		// rebuilt as onMetaData + object: the ECMA array's marker and count become an object marker
		byte[] expected = new byte[md.length-4];
		System.arraycopy(md, 0, expected, 0, 13);
		expected[13] = 3;
		System.arraycopy(md, 18, expected, 14, md.length-18);
		assertEquals(1, got.size());
		assertArrayEquals(expected, got.get(0).getData());
		List queue = new ArrayList();
		stream.startPlay(queue, 0);
		// A new player's queue first receives the very packet the listener saw, not a copy.
		assertSame(got.get(0), queue.get(0));

		// the junk (not AMF0) and the plain onMetaData are played as sent
		List<AMFPacket> played = stream.getPlayPackets();
		assertEquals(2, played.size());
		assertArrayEquals(TestHost.bytes(0x07, 0x01), played.get(0).getData());
		assertArrayEquals(md, played.get(1).getData());
	}

	@Test
	public void roundTripsEveryType() throws Exception
	{
		// Four values: onMetaData; an object of n, b and s closed by an empty key and marker 9; an
		// ECMA array of four entries, among them a two-element strict array and a date with zero
		// time zone; and a long string.
		byte[] data = amf(2, "onMetaData", 3, "n", 0, 1.5, "b", 1, 1, "s", 2, "x", "", 9,
			8, 0, 0, 0, 4, "nul", 5, "und", 6, "arr", 10, 0, 0, 0, 2, 0, 2.0, 1, 0, "date", 11, 1.5e12, 0, 0, "", 9,
			12, 0, 0, 0, 2, 0x68, 0x69);
		AMFDataList list = new AMFDataList(data);
		assertEquals(4, list.size());
		// Serializing gives identical bytes, so the ECMA count, end markers and date time zone are
		// all written back.
		assertArrayEquals(data, list.serialize());
		assertEquals("onMetaData", list.getString(0));
		AMFDataObj obj = (AMFDataObj)list.get(1);
		assertEquals("[n, b, s]", obj.getKeys().toString());
		assertEquals(1.5, ((AMFDataItem)obj.get("n")).getValue());
		assertEquals(true, ((AMFDataItem)obj.get("b")).getValue());
		AMFDataMixedArray arr = (AMFDataMixedArray)list.get(2);
		assertEquals(6, arr.get("und").getType());
		assertEquals(2.0, ((AMFDataItem)((AMFDataArray)arr.get("arr")).get(0)).getValue());
		assertEquals(new Date(1500000000000L), ((AMFDataItem)arr.get("date")).getValue());
		assertEquals("hi", list.getString(3));

		// an object-end marker where a value should be ends the object
		list = new AMFDataList(amf(3, "a", 0, 1.0, "b", 9, 2, "x"));
		assertEquals("[a]", ((AMFDataObj)list.get(0)).getKeys().toString());
		assertEquals("x", list.getString(1));
	}

	@Test
	public void mergesAndPlaysByTheStreamsProperties() throws Exception
	{
		// @setDataFrame: kept out of the play list, merged with the previous metadata, the newer value winning
		MediaStreamLive stream = stream();
		Server.publish(stream, 18, 0, meta(true, "a", 1, "b", 1));
		Server.publish(stream, 18, 0, meta(true, "b", 2, "c", 2));
		// a plain onMetaData replaces it
		Server.publish(stream, 18, 0, meta(false, "d", 3));
		stream.flush();
		// got.get(0) is the first tag; the second merges with it, b taking the newer 2.
		assertEquals("[onMetaData, {a=1.0, b=2.0, c=2.0}]", show(got.get(1)));
		assertEquals("[onMetaData, {d=3.0}]", show(got.get(2)));
		// Only the plain onMetaData is played; both @setDataFrame tags stay out.
		assertEquals(1, stream.getPlayPackets().size());

		// mergeOnMetadata merges a plain onMetaData too
		stream = stream("mergeOnMetadata=true");
		Server.publish(stream, 18, 0, meta(false, "a", 1));
		Server.publish(stream, 18, 0, meta(false, "b", 2));
		// Index 4 because the first stream gave indexes 0 to 2 and this one 3 and 4; listeners get
		// it without a flush.
		assertEquals("[onMetaData, {a=1.0, b=2.0}]", show(got.get(4)));

		stream = stream("keepSetDataFrame=true");
		Server.publish(stream, 18, 0, meta(true, "a", 1));
		stream.flush();
		assertEquals("[@setDataFrame, onMetaData, {a=1.0}]", show(stream.getPlayPackets().get(0)));

		stream = stream("rewriteMetadata=true");
		Server.publish(stream, 18, 0, meta(true, "a", 1));
		stream.flush();
		// rewriteMetadata plays the @setDataFrame tag but drops that handler name.
		assertEquals("[onMetaData, {a=1.0}]", show(stream.getPlayPackets().get(0)));
	}
}
