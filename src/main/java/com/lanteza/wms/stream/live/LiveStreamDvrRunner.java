/*
 * Feeds one live stream's packets and control commands to every named DVR recorder through a
 * single pooled worker. handlePacket, resetTimecodes and close append a PacketHolder to a
 * lock-guarded queue. They submit this Runnable only when no run is active, so one run drains the
 * queue at a time. Each run takes up to maxCycleCount entries, then clears the running flag and
 * resubmits itself if entries remain. setLiveStreamDvrs must supply the recorder map before
 * recorders are fed; until then the name list is empty and entries are consumed without effect.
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
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable {
	private final static Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;
	
	/**
	 * Command codes carried by PacketHolder.command; run dispatches on them once per recorder
	 * name.
	 */
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_RESETSTREAM = 2;
	public final static int COMMAND_CLOSE = 3;
	
	
	private ThreadPool threadPool = null;
	/**
	 * Stored by reference; run writes replacement recorder instances back into this map, so the
	 * caller's map is updated too.
	 */
	private Map<String,ILiveStreamDvrRecorder> recorders = null;
	/**
	 * Per-recorder-name codec and config state, created lazily in run and touched only by the
	 * running worker.
	 */
	private Map<String,RecorderInfo> recorderInfos = new HashMap<String,RecorderInfo>();
	/**
	 * FIFO guarded by lock: producers append at the end, run removes from index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from submission until the run ends; read and written only under lock, which keeps a
	 * single worker active.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Entries handled per run before the pool thread is released. With 20 and 50 entries queued, i
	 * runs 1..20 taking entries, i=21 sets done, and scheduleIfQueued resubmits for the remaining
	 * 30.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	/**
	 * Snapshot of the map's keys; run iterates this list rather than the map, so its own writes to
	 * the map cannot disturb the loop.
	 */
	private List<String> recorderNames = new ArrayList<String>();

	/**
	 * Queue entry: a media packet with COMMAND_PACKET, or a bare command whose packet stays null.
	 */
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

	class RecorderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * After reset, the next non-empty audio and video packets record their codecs again, and
		 * codec config is injected again.
		 */
		final void reset() {
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	public void setLiveStreamDvrs(Map<String,ILiveStreamDvrRecorder> recorders) {
		this.recorders = recorders;
		recorderNames.clear();
		recorderNames.addAll(recorders.keySet());
	}

	/**
	 * Queued in order with earlier packets, so every recorder is reset only after those packets
	 * are delivered.
	 */
	public void resetTimecodes() {
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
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
	 * Picks up entries queued while the ending run still had running set, when producers skipped
	 * submitting.
	 */
	private final void scheduleIfQueued()
	{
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
		
		
		// After an exception is logged, the outer loop restarts draining; i is not reset, so
		// entries taken before the failure still count toward the cap.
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
				
				if (packetHolder != null) {
					// A recorder instance the map does not hold yet gets startStream, is stored,
					// and must receive config again; a known recorder bound to another stream is
					// reset.
					for(String name : recorderNames)
					{
						ILiveStreamDvrRecorder oldRecorder = recorders.get(name);
						ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(name);
						// Names the stream no longer provides a recorder for are skipped for this
						// entry only.
						if (recorder == null)
							continue;
						
						RecorderInfo recorderInfo = recorderInfos.get(name);
						if (recorderInfo == null) {
							recorderInfo = new RecorderInfo();
							recorderInfos.put(name, recorderInfo);
						}
						
						if (recorder != oldRecorder) {
							recorder.startStream(stream);
							recorders.put(name, recorder);
							recorderInfo.needAudioConfig = true;
							recorderInfo.needVideoConfig = true;
						}
						else if (recorder.getStream() != stream)
						{
							resetRecorder(recorder,recorderInfo);
						}
						
						if (packetHolder.command == COMMAND_PACKET) {
							// The first non-empty packet of each kind fixes the codec; a different
							// codec later resets the recorder. Example: audioCodec 10 recorded,
							// packet reports 2, reset sets both codecs to -1, and the next audio
							// packet records its codec.
							boolean codecChanged = false;
							int packetType = packetHolder.packet.getType();
							if (packetType == 8) { // audio
								if (packetHolder.packet.getSize() > 0)
								{
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (recorderInfo.audioCodec < 0)
									{
										recorderInfo.audioCodec = audioCodec;
									}
									else if (recorderInfo.audioCodec != audioCodec)
									{
										codecChanged = true;
									}
								}
							}
							else if (packetType == 9) { // video
								if (packetHolder.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (recorderInfo.videoCodec < 0)
									{
										recorderInfo.videoCodec = videoCodec;
									}
									else if (recorderInfo.videoCodec != videoCodec)
									{
										codecChanged = true;
									}
								}
								
							}
							
							if (codecChanged) {
								resetRecorder(recorder,recorderInfo);
							}


							// For the first non-empty audio or video packet after start or reset,
							// an AAC or H.264 packet that is not itself config gets the stream's
							// config packet for its timecode sent first. The flag is set again
							// when the packet is empty or no config exists, so the next packet
							// retries; other codecs just clear it.
							AMFPacket codecConfigPacket = null;
							
							if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig) {
								if (recorderInfo.needAudioConfig && packetType == 8) {
									recorderInfo.needAudioConfig = false;
									if (packetHolder.packet.getSize() <= 0) {
										recorderInfo.needAudioConfig = true;
									}
									else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 /* AAC */ && !FLVUtils.isAudioCodecConfig(packetHolder.packet)) {
										codecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
										if (codecConfigPacket == null) {
											recorderInfo.needAudioConfig = true;
										}
									}
									
									
								}
								else if (recorderInfo.needVideoConfig && packetType == 9){
									recorderInfo.needVideoConfig = false;
									if (packetHolder.packet.getSize() <= 0) {
										recorderInfo.needVideoConfig = true;
									}
									else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 /* H.264 */ && !FLVUtils.isVideoCodecConfig(packetHolder.packet)) {
										codecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
										if (codecConfigPacket == null) {
											recorderInfo.needVideoConfig = true;
										}
									}
								}
							}
							
							LicenseHolder licenseHolder = recorder.getLicenseHolder();
							if (codecConfigPacket != null) {
								// The copy takes this packet's timecode so the config lands at the
								// same time as the media it precedes, and the stream's stored
								// config packet is left unchanged.
								AMFPacket pktCopy = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
								pktCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								pktCopy.addData(codecConfigPacket.getData(),0,codecConfigPacket.getSize());
								if(licenseHolder != null && licenseHolder.isValid())
									recorder.handlePacket(stream, pktCopy);
							}
							
							// Delivery needs a non-null, valid license holder; without one, codec
							// state still advances but the recorder receives nothing.
							if(licenseHolder != null && licenseHolder.isValid())
								recorder.handlePacket(stream, packetHolder.packet);
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM) {
							resetRecorder(recorder,recorderInfo);
						}
						else if (packetHolder.command == COMMAND_CLOSE)
						{
							// Runs inside the per-name loop, so removal is attempted once per
							// available recorder; a failure is logged and license release still
							// follows.
							try {
								stream.getStreams().removeDvrRecorder(stream.getName());
							}
							catch(Exception e) {
								WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 39 * 37)+e.toString());		
							}
							
							// release the DVR license and check the license key masks match
							LicenseHolder licenseHolder = recorder.getLicenseHolder();
							if(licenseHolder !=null)
							{
								IApplicationInstance ai = stream.getStreams().getAppInstance();
								int dvr = 3;
								BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 36 - 5));
								BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 124 + 86));
								byte[] k1 = bi.toByteArray();
								byte[] k2 = bi2.toByteArray();
								byte[] mk1 = null;
								byte[] mk2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, mk2, 0, ModuleConnect.lc.length);
								for (int idx=0;idx<mk2.length;++idx)
									mk2[idx] ^= k1[(idx + 11) % k1.length];
									
								// The disconnect goes to the application instance's counter while
								// the server-wide counter for the same key is held as monitor.
								synchronized (Server.getInstance().getLicenseCounter(dvr))
								{
									((ApplicationInstance)ai).getLicenseCounter(dvr).disconnect(licenseHolder, mk2);
								}
									
								mk1 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, mk1, 0, ModuleConnect.lc.length);
									
								// mk1 is rebuilt from ModuleConnect.lc with both k1 and k2
								// applied; any byte where it differs from mk2 is logged with its
								// operands and ends the JVM via System.exit(1).
								for (int idx=0;idx<ModuleConnect.lc.length;++idx)
								{
									byte before = mk1[idx];
									byte m1 = mk1[idx] ^= k1[(idx + 11) % k1.length];
									byte m2 = mk1[idx] ^= k2[(idx + 8) % k2.length];
									if (mk2[idx] != mk1[idx])
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(51 - 42, "") + idx + FileChunk.getChars(-4 - -5, "") + mk2[idx] + FileChunk.getChars(19 * 17, "") + mk1[idx] +
												Base64.insert("", 731/235) + before + "" + m1 + "" + m2 + "" + FileChunk.getChars(80 - 22, "") +  k1.length + "" + k2.length + 
												Base64.insert("", 451 / 66) + mk2.length + "" + ModuleConnect.lc.length + "" + mk1.length + 
												"");
										System.exit(1);
									}
								}
							}
						}
					}
				}
				
				// Clearing running and rescheduling share one lock, so an entry queued after the
				// last dequeue is either submitted by its producer or picked up here.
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
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 55*55) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used on rebinding, on a codec change and for COMMAND_RESETSTREAM; clears tracked state
	 * before the recorder resets for this stream.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo recorderInfo) {
		recorderInfo.reset();
		recorder.resetStream(stream);
	}

	/**
	 * Queued behind pending packets, so they are delivered before the recorder is removed and its
	 * license released.
	 */
	public void close() 
	{
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
}
