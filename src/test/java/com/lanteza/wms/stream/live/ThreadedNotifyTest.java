/*
 * Checks that with threadedNotify a publish wakes only the players of the same stream name, both
 * Client players and RTSP sessions, and that after updateLoggingValues log lines carry the
 * stream's values. player registers a playing stream with a Client under a name; rtspPlayer adds
 * an RTP session to the application instance. The second test shows that a player without a
 * client, or one whose wake-up throws, does not stop later wake-ups of the others.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.TestHost.bytes;
import static org.junit.Assert.*;

import com.lanteza.wms.TestHost;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ThreadedNotifyTest
{
	/**
	 * Marks the stream as playing and gives it a Client before it is registered, then returns that
	 * client.
	 */
	static Client player(MediaStreamMap streams, String name)
	{
		MediaStreamLive player = new MediaStreamLive();
		player.setPlay(true);
		player.setClient(new Client());
		Server.createStream(player, streams, name);
		return (Client)player.getClient();
	}

	static RTPSession rtspPlayer(MediaStreamMap streams, String name)
	{
		RTPSession session = new RTPSession(name + "Session");
		session.setRTSPStream(new RTPStream(session, name, true));
		streams.getAppInstance().getRTPSessions().add(session);
		return session;
	}

	@Test
	public void playersOfTheStreamAreWokenAndLogLinesCarryItsValues() throws Exception
	{
		MediaStreamMap streams = TestHost.unlicensedStreams("target/content");
		MediaStreamLive stream = Server.createStream(new MediaStreamLive(), streams, "test", "threadedNotify=true");
		final Client client = player(streams, "test");
		Client otherClient = player(streams, "other");
		final RTPSession session = rtspPlayer(streams, "test");
		RTPSession otherSession = rtspPlayer(streams, "other");

		Server.publish(stream, 8, 1234, bytes(0x2F, 1, 2));
		Server.publish(stream, 18, 1234, bytes(5));
		// Only players of "test" are woken; the "other" ones stay at an idle count of 0.
		TestHost.waitFor(() -> client.getIdleCount() > 0 && session.getIdleCount() > 0);
		assertTrue(client.getIdleCount() > 0);
		assertTrue(session.getIdleCount() > 0);
		assertEquals(0, otherClient.getIdleCount());
		assertEquals(0, otherSession.getIdleCount());

		final List<String> lines = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				lines.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// A handler on the root logger records the message of each log line.
		Logger.getLogger("").addHandler(handler);
		stream.setRTPStream(new RTPStream(session, "test", false));
		stream.updateLoggingValues();
		WMSLoggerFactory.getLogger(ThreadedNotifyTest.class).info("line");
		WMSLoggerFactory.getLogger(ThreadedNotifyTest.class).info("next");
		Logger.getLogger("").removeHandler(handler);
		// The line logged after updateLoggingValues is prefixed with the stream name, its last
		// timecode 1234 and the session name; the following one is logged plain.
		assertTrue(lines.contains("[test, 1234, testSession] line"));
		assertTrue(lines.contains("next"));
	}

	@Test
	public void aPlayerWithoutClientOrAFailingWakeUpStopsNoLaterWakeUp() throws Exception
	{
		MediaStreamMap streams = TestHost.unlicensedStreams("target/content");
		MediaStreamLive stream = Server.createStream(new MediaStreamLive(), streams, "test", "threadedNotify=true");
		// A playing stream with no client set.
		MediaStreamLive noClient = new MediaStreamLive();
		noClient.setPlay(true);
		Server.createStream(noClient, streams, "test");
		final Client client = player(streams, "test");
		MediaStreamLive failing = new MediaStreamLive();
		failing.setPlay(true);
		failing.setClient(new Client()
		{
			// The first wake-up of this client throws after counting.
			public synchronized void doIdle()
			{
				super.doIdle();
				if (getIdleCount() == 1)
					throw new IllegalStateException("player gone");
			}
		});
		Server.createStream(failing, streams, "test");
		final Client failingClient = (Client)failing.getClient();

		Server.publish(stream, 18, 0, bytes(5));
		TestHost.waitFor(() -> failingClient.getIdleCount() > 0);
		// A second data packet, 26 ms later, must still wake the healthy client, so its count
		// passes 1.
		Server.publish(stream, 18, 26, bytes(5));
		TestHost.waitFor(() -> client.getIdleCount() > 1);
		assertTrue(client.getIdleCount() > 1);
	}
}
