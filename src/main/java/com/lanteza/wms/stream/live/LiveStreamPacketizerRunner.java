/*
 * Feeds one live stream's packets and reset commands to every named live packetizer through a
 * single pooled worker. handlePacket and resetTimecodes append to a lock-guarded queue and submit
 * this Runnable only when no run is active. Each run drains up to maxCycleCount entries,
 * forwarding each to the packetizers the stream map currently holds, then clears its flag and
 * resubmits if entries remain. A per-name TranscoderInfo tracks codecs and whether codec config
 * must be injected first. There is no close command and no license check.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable {
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	/**
	 * Stored by reference; run writes new packetizer instances back into the caller's map.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Per-packetizer-name state, created lazily in run and used only by the worker.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Entries per run; e.g. with 5 and 8 queued, the run takes 5, ends, and scheduleIfQueued
	 * resubmits for the other 3.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	/**
	 * Key snapshot iterated by run, so writes back to the map do not disturb the loop.
	 */
	private List<String> packetizerNames = new ArrayList<String>();

	class PacketHolder {
		AMFPacket packet = null;
		int command = COMMAND_PACKET;

		public PacketHolder(int command) {
			this.command = command;
		}

		public PacketHolder(AMFPacket pkt) {
			this.packet = pkt;
			this.command = COMMAND_PACKET;
		}
	}

	class TranscoderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset() {
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers) {
		this.packetizers = packetizers;
		this.packetizerNames.clear();
		this.packetizerNames.addAll(packetizers.keySet());
	}
	
	/**
	 * Queued in order with pending packets; each packetizer is reset after them.
	 */
	public void resetTimecodes() {
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket pkt) {
		synchronized (lock) {
			packetQueue.add(new PacketHolder(pkt));
			if (!running) 
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Catches entries queued while the finishing run still held running true.
	 */
	private final void scheduleIfQueued() {
		synchronized (lock) {
			if (!running && packetQueue.size() > 0) {
				running = true;
				threadPool.execute(this);
			}
		}		
	}

	
	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	public void run() {
		PacketHolder packetHolder = null;

		int i = 0;
		boolean done = false;
		
		// Looked up once per run: if the map now holds another stream under this name, or none,
		// every entry this run takes is dequeued and discarded.
		String name = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		IMediaStream checkStream = streams.getStream(name);
		
		// An exception is logged and draining restarts; i is kept, so the cap still bounds the
		// run.
		while(true) {
		
			try {
				while(true)
				{
					packetHolder = null;

					synchronized (lock) {
						i++;
						if (i > maxCycleCount) {
							done = true;
						}
						else if (packetQueue.size() > 0) {
							packetHolder = packetQueue.remove(0);
						}
						else {	
							done = true;
						}
					}

					if (stream == checkStream && packetHolder != null) {
						for (String n : packetizerNames) {
							ILiveStreamPacketizer oldPacketizer = packetizers.get(n);
							// Looked up by stream name and packetizer name each entry; a null
							// result skips that name.
							ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(name,n,true);
							if (packetizer == null)
								continue;

							TranscoderInfo transcoderInfo = transcoderInfos.get(n);
							if (transcoderInfo == null) {
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(n, transcoderInfo);
							}

							// A new instance is started and stored and needs config again; one
							// started on another stream is reset.
							if (packetizer != oldPacketizer) {
								packetizer.startStream(stream);
								packetizers.put(n, packetizer);
								transcoderInfo.needAudioConfig = true;
								transcoderInfo.needVideoConfig = true;
							}
							else if (packetizer.getStartStream() != stream)
							{
								resetPacketizer(packetizer,transcoderInfo);
							}

							if (packetHolder.command == COMMAND_PACKET) {
								// The first non-empty packet of each kind fixes its codec; a
								// different codec later resets the packetizer so both codecs and
								// config are re-learned.
								boolean codecChanged = false;
								int packetType = packetHolder.packet.getType();
								if (packetType == 8) { // audio
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = audioCodec;
										}
										else if (transcoderInfo.audioCodec != audioCodec)
										{
											codecChanged = true;
										}
									}
								}
								else if (packetType == 9) { // video
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = videoCodec;
										}
										else if (transcoderInfo.videoCodec != videoCodec)
										{
											codecChanged = true;
										}
									}

								}

								if (codecChanged) {
									resetPacketizer(packetizer,transcoderInfo);
								}


								// Only the first non-empty audio or video packet after start or
								// reset is checked; AAC or H.264 media that is not config gets the
								// stream's config for its timecode. The flag stays set while
								// packets are empty or no config exists.
								AMFPacket configPacket = null;
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig) {
									if (transcoderInfo.needAudioConfig && packetType == 8) {
										transcoderInfo.needAudioConfig = false;

										if (packetHolder.packet.getSize() <= 0) {
											transcoderInfo.needAudioConfig = true;
										}
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 /* AAC */ && !FLVUtils.isAudioCodecConfig(packetHolder.packet)) {
											configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null) {
												transcoderInfo.needAudioConfig = true;
											}
										}
									}
									else if (transcoderInfo.needVideoConfig && packetType == 9){
										transcoderInfo.needVideoConfig = false;

										if (packetHolder.packet.getSize() <= 0) {
											transcoderInfo.needVideoConfig = true;
										}
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 /* H.264 */ && !FLVUtils.isVideoCodecConfig(packetHolder.packet)) {
											configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null) {
												transcoderInfo.needVideoConfig = true;
											}
										}
									}
								}

								if (configPacket != null) {
									// The copy is stamped with the current packet's timecode so
									// the config precedes it at the same time.
									AMFPacket pktCopy = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									pktCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									pktCopy.addData(configPacket.getData(),0,configPacket.getSize());
									packetizer.handlePacket(stream, pktCopy);
								}


								// Forwarded after any injected config; packets of every type reach
								// the packetizer.
								packetizer.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM) {
								resetPacketizer(packetizer,transcoderInfo);
							}
						}
					}

					// Clearing running and rescheduling under one lock ensures no queued entry is
					// left without a worker.
					if (done)
					{
						synchronized (lock) {
							running = false;
							scheduleIfQueued();
						}
						return;
					}
				}

			}catch(Exception e){
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.getChars(-57 - -17, "") + e.toString());
			}
		}
	}

	/**
	 * Clears tracked codec and config state, then has the packetizer reset for this stream.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo transcoderInfo) {
		transcoderInfo.reset();
		packetizer.resetStream(stream);
	}
}
