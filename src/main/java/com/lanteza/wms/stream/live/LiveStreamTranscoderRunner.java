/*
 * Feeds one live stream's packets, metadata and lifecycle commands to its named live transcoders
 * on a thread pool. Producer calls add a PacketHolder to a shared FIFO under `lock` and start
 * `run` only when no run is active, so at most one pooled task works on a runner at a time. `run`
 * takes items in arrival order and passes each one to every transcoder the stream currently
 * returns for the stored names. Per-transcoder TranscoderInfo tracks codec ids and whether a codec
 * config packet must be sent first. On shutdown, a transcoder also gives back its license slot and
 * is unregistered from the server.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Kinds of queued work, kept in PacketHolder.type; `run` picks its branch on these values.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	/**
	 * One queued unit of work: a command code, plus a packet, or a metadata packet with its
	 * timecode and insert flag.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean insert = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int actionType)
		{
			type = actionType;
		}

		public PacketHolder(AMFPacket amfPacket)
		{
			packet = amfPacket;
			type = COMMAND_PACKET;
		}

		/**
		 * Only the metadata path uses this constructor, so the holder is always marked
		 * COMMAND_ONMETADATA, not COMMAND_PACKET.
		 */
		public PacketHolder(AMFPacket amfPacket, long timecode, boolean insert)
		{
			packet = amfPacket;
			this.timecode = timecode;
			this.insert = insert;
			type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Per-transcoder stream state: codec ids start at -1, meaning none seen yet, and the config
	 * flags start true, so that a stored codec config can be sent before the first audio or video
	 * packet.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	};

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Keyed by transcoder name and filled lazily in `run`. Only the active `run` task touches it;
	 * the running flag allows one task at a time, and taking `lock` between runs makes its
	 * contents visible to the next pooled thread.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending work, guarded by `lock`: producers append, and `run` removes from index 0.
	 */
	private List<PacketHolder> packetHolders = new java.util.ArrayList<PacketHolder>();
	/**
	 * True while a `run` task is scheduled or executing; guarded by `lock` so a second task is
	 * never submitted.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Cap on items one `run` call handles before it frees the pooled thread; any leftover work is
	 * rescheduled as a new task.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Copies the key set so `run` walks a fixed list of names; each transcoder object is still
	 * looked up on the stream for every item.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;

		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	/**
	 * Every public entry point follows this pattern: enqueue under `lock`, then submit this runner
	 * only if no task is active, or the running task will pick the item up.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handleOnMetadata(AMFPacket amfPacket, long timecode, boolean insert)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(amfPacket, timecode, insert));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(amfPacket));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Callers hold `lock`, and the reentrant monitor lets this method take it again. It only
	 * submits when work is left over and nothing else is running.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!running)
			{
				if (packetHolders.size() > 0)
				{
					running = true;
					threadPool.execute(this);
				}
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxPacketsPerCycle)
	{
		maxCycleCount = maxPacketsPerCycle;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@SuppressWarnings("deprecation")
	public void run()
	{
		int cycleCount = 0;
		boolean isExit = false;

		stream.getName();
		stream.getStreams();

		do
		{
			try
			{
				PacketHolder packetHolder = null;
				synchronized (lock)
				{
					// The limit is checked before taking an item. With the default of 20 and 25
					// queued items, passes 1–20 each take one item, and pass 21 exits with 5 left
					// for the rescheduled task.
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						isExit = true;
					}
					else if (packetHolders.size() > 0)
					{
						packetHolder = packetHolders.remove(0);
					}
					else
					{
						isExit = true;
					}
				}

				if (packetHolder != null)
				{
					// Names whose transcoder the stream no longer returns are skipped, so their
					// TranscoderInfo just stays unused.
					for (String name : transcoderNames)
					{
						ILiveStreamTranscoder liveTranscoder = stream.getLiveStreamTranscoder(name);

						if (liveTranscoder == null)
							continue;

						TranscoderInfo transcoderInfo = transcoderInfos.get(name);
						if (transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(name, transcoderInfo);
						}

						if (packetHolder.type == COMMAND_PACKET)
						{
							boolean codecIdChanged = false;
							int audioCodec;
							int videoCodec;
							int type = packetHolder.packet.getType();
							// FLV tag type 8 is audio and 9 is video. Empty packets are not used
							// to record a codec id. The first non-empty packet sets the id, and a
							// later different id marks a codec change.
							if (type == 8)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = audioCodec;
									else if (transcoderInfo.audioCodec != audioCodec)
										codecIdChanged = true;
								}
							}
							else if (type == 9)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = videoCodec;
									else if (transcoderInfo.videoCodec != videoCodec)
										codecIdChanged = true;
								}
							}

							// A codec switch resets this transcoder's state and stream, so the
							// config check below runs again for the new codec.
							if (codecIdChanged)
							{
								resetTranscoderStream(liveTranscoder,transcoderInfo);
							}

							AMFPacket amfPacket = null;
							// Only one of audio or video is handled per packet, by its type. The
							// flag is cleared first and set back to true when the packet is empty
							// or no stored config is found. The check then retries on the next
							// packet of that type.
							if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
							{
								if (transcoderInfo.needAudioConfig && type == 8)
								{
									transcoderInfo.needAudioConfig = false;

									if (packetHolder.packet.getSize() <= 0)
										transcoderInfo.needAudioConfig = true;
									else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10)
									{
										if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											// For codec id 10 (AAC in FLV numbering), a packet
											// that is not itself a config packet needs the stored
											// config that applies at its timecode. Codec id 7
											// (AVC) takes the same path for video.
											amfPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (amfPacket == null)
											{
												transcoderInfo.needAudioConfig = true;
											}
										}
									}

								}
								else if (transcoderInfo.needVideoConfig && type == 9)
								{
									transcoderInfo.needVideoConfig = false;

									if (packetHolder.packet.getSize() <= 0)
										transcoderInfo.needVideoConfig = true;
									else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7)
									{
										if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											amfPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (amfPacket == null)
												transcoderInfo.needVideoConfig = true;
										}
									}
								}
							}

							LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();

							if (amfPacket != null)
							{
								// The config packet is copied, stamped with the current packet's
								// absolute timecode and sent just before that packet, so the
								// transcoder sees the two in timecode order.
								AMFPacket amfPacketInsert = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), amfPacket.getSize());
								amfPacketInsert.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								amfPacketInsert.addData(amfPacket.getData(), 0, amfPacket.getSize());

								if (liveTranscoderLicenseHolder != null && liveTranscoderLicenseHolder.isValid())
									liveTranscoder.handlePacket(stream, amfPacketInsert);
							}

							// Packets, metadata, close and reset reach a transcoder only while its
							// license holder exists and is valid.
							if (liveTranscoderLicenseHolder != null && liveTranscoderLicenseHolder.isValid())
								liveTranscoder.handlePacket(stream, packetHolder.packet);
						}
						else if (packetHolder.type == COMMAND_ONMETADATA)
						{
							LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();
							if (liveTranscoderLicenseHolder != null && liveTranscoderLicenseHolder.isValid())
								liveTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.insert);
						}
						else if (packetHolder.type == COMMAND_RESETSTREAM)
						{
							// Explicit reset, for example from resetTimecodes, takes the same path
							// as a detected codec change.
							resetTranscoderStream(liveTranscoder, transcoderInfo);
						}
						else if (packetHolder.type == COMMAND_CLOSE)
						{
							try
							{
								// State is cleared before close, so a reopened stream needs codec
								// configs again. Exceptions are logged per transcoder, so one
								// failure does not stop the others.
								transcoderInfo.reset();

								LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();
								if (liveTranscoderLicenseHolder != null && liveTranscoderLicenseHolder.isValid())
									liveTranscoder.close(stream);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.insert(new String(), 5 * 23) + e.toString());
							}
						}
						else if (packetHolder.type == COMMAND_SHUTDOWN)
						{
							try
							{
								// After shutdown, the application instance is notified that this
								// transcoder is destroyed. The license release and server
								// unregister below run even if this block throws.
								transcoderInfo.reset();

								LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();
								if (liveTranscoderLicenseHolder != null && liveTranscoderLicenseHolder.isValid())
								{
									liveTranscoder.shutdown(stream);
									stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveTranscoder, stream);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error((FileChunk.getChars(547 / 92, new String())) + e.toString());
							}

							// release the license slot held by this transcoder
							LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();
							if (liveTranscoderLicenseHolder != null)
							{
								try
								{
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();

									int product = 1;
									BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(4 - -10, new String()));
									BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert(new String(), 31 - 45));

									byte[] bytes1 = bi1.toByteArray();
									byte[] bytes2 = bi2.toByteArray();

									byte[] bytes3 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, bytes3, 0, ModuleConnect.lc.length);
									for (int i = 0; i < bytes3.length; i++)
										bytes3[i] ^= bytes1[(i + 11) % bytes1.length];

									// The release runs while holding the server-wide counter for
									// product 1, so it is serialized with other users of that
									// counter. Exceptions in this block are ignored.
									synchronized (Server.getInstance().getLicenseCounter(product))
									{
										((ApplicationInstance) appInstance).getLicenseCounter(product).disconnect(liveTranscoderLicenseHolder, bytes3);
									}

									byte[] bytes5 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, bytes5, 0, ModuleConnect.lc.length);
									for (int i = 0; i < bytes5.length; i++)
									{
										int prev = bytes5[i];
										bytes5[i] ^= bytes1[(i + 11) % bytes1.length];
										int prev1 = bytes5[i];
										bytes5[i] ^= bytes2[(i + 8) % bytes2.length];
										int prev2 = bytes5[i];
										if (bytes3[i] != bytes5[i])
										{
											WMSLoggerFactory.getLogger(null).error((FileChunk.getChars(85 + 14, new String())) + i + (Base64.insert(new String(), 18 - 5)) + bytes3[i] + (FileChunk.getChars(15 - 4, new String())) + bytes5[i] + (FileChunk.getChars(-32 - -8, new String())) + prev + new String() + prev1 + new String() + prev2 + new String()
													+ (FileChunk.getChars(7 * 51, new String())) + bytes1.length + new String() + bytes2.length + (FileChunk.getChars(925 / 229, new String())) + bytes3.length + new String() + ModuleConnect.lc.length + new String() + bytes5.length
													+ new String());
											System.exit(1);
										}
									}
								}
								catch(Exception e)
								{
									;
								}
							}

							try
							{
								BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(764 / 200, new String()));
								BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert(new String(), 63 * 31));
								byte[] bytes1 = bi1.toByteArray();
								byte[] bytes2 = bi2.toByteArray();

								byte[] bytes3 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, bytes3, 0, ModuleConnect.lc.length);
								for (int i = 0; i < bytes3.length; i++)
									bytes3[i] ^= bytes1[(i + 11) % bytes1.length];

								// Removes the transcoder from the server's registry. A failure
								// here is ignored, so the loop goes on to the next transcoder.
								Server.getInstance().unregisterLiveStreamTranscoder(liveTranscoder, bytes3);

								if (bytes3 != null)
								{
									byte[] bytes5 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, bytes5, 0, ModuleConnect.lc.length);
									for (int i = 0; i < bytes5.length; i++)
									{
										bytes5[i] ^= bytes1[(i + 11) % bytes1.length];
										bytes5[i] ^= bytes2[(i + 13) % bytes2.length];
										if (bytes5[i] != bytes3[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error((Base64.insert(new String(), 29 * 7)) + bytes3[i] + new String() + bytes5[i]);
											System.exit(1);
										}
									}
								}
							}
							catch(Exception e)
							{
								;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Catching per item keeps the loop going: one failing item is logged, and the next
				// pass goes on with the queue.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error((FileChunk.getChars(52 + 109, new String())) + e.toString());
			}
		} while (!isExit);

		// Clearing running and checking the queue inside one hold of `lock` means an item added
		// just as the loop exits is never stranded.
		synchronized (lock)
		{
			running = false;
			scheduleIfPending();
		}

	}

	/**
	 * Clears tracked codecs and config needs even when the license is invalid. resetStream is only
	 * called on a licensed transcoder.
	 */
	private final void resetTranscoderStream(ILiveStreamTranscoder liveTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder liveTranscoderLicenseHolder = liveTranscoder.getLicenseHolder();
		if (liveTranscoderLicenseHolder != null && liveTranscoderLicenseHolder.isValid())
			liveTranscoder.resetStream(stream);
	}
}
