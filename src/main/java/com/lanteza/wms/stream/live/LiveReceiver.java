/*
 * Buffers a live stream's incoming audio, video and data packets, stamps them with timecodes and
 * sequence numbers, and publishes them in batches as a list that players read. addVideoData,
 * addAudioData and addDataData each assemble one packet from chunks and inspect its header. Codec
 * config packets are recorded in timecode-keyed maps, and H.264 framing can be repaired when
 * properties ask for it. Each packet that gets timed goes to the packetizer, transcoder and DVR
 * runners and then to flushIfDue. flushIfDue moves pending or sorted packets into a new list,
 * trims it to the latency window, swaps it into packetList and can wake playback clients on a
 * thread pool. init must run first; the runners are built lazily on the first packet, metadata or
 * reset; resetTimecodes and close clear the timing and buffer state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The published list, last key frame, metadata and last configs sit in atomic references, and the
 * codec config maps are guarded by their own monitors. Per-packet fields such as pendingPackets,
 * packetSeq and the lastXxxTC values are updated in the add methods without a lock.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init; nearly every method dereferences it, so init has to run before anything else.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Packets timed since the last flush when sorting is off; doFlush appends them to the
	 * published list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame among the pending packets; doFlush promotes it to lastKeyFramePacket and
	 * clears it.
	 */
	private AMFPacket pendingKeyFrame = null;
	
	/**
	 * Packet being assembled for each type, or null between packets. The add methods create it on
	 * the first chunk and keep it while addData reports it unfinished.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	
	/**
	 * packetSeq counts every timed packet of any type; outSeq numbers packets only as they leave
	 * the sorter.
	 */
	private long packetSeq = 0L;
	private long outSeq = 0L;
	
	/**
	 * Latency window in milliseconds that trim keeps; with the defaults the strict packet cap is
	 * 200 * 8000 / 1000 = 1600 packets.
	 */
	private int maxLatency = 8000;
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the source value into every audio, video and data packet this class creates.
	 */
	private int src = 0;
	
	/**
	 * Milliseconds added to incoming audio and video timestamps; read from the audioOffset and
	 * videoOffset properties and logged when nonzero.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	
	/**
	 * Last timecode received per type, or -1 before the first one; the next packet's delta is
	 * measured from it.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;

	/**
	 * Copies of the lastFlush values, taken when a reader calls getPlayPackets.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	/**
	 * Snapshot of the lastXxxTC values at the moment of each doFlush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	private ThreadPool threadPool = null;
	/**
	 * When true, each flush queues a wake-up through the notifier so play clients and RTSP
	 * sessions get an idle call.
	 */
	private boolean threadedNotify = false;
	
	/**
	 * With sortPackets on, timed packets go to packetSorter and are released by doFlush with
	 * sortWindow, instead of going straight to pendingPackets.
	 */
	private boolean sortPackets = false;
	private int sortWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Milliseconds, applied both to timecode progress and to wall-clock time, that must pass
	 * before a non-forced flush happens.
	 */
	private int flushInterval = 50;
	
	/**
	 * Flush timing state kept by flushIfDue under flushLock; -1 means not yet set.
	 */
	private long pendingMaxTimecode = -1;
	private long lastFlushTimecode = -1;
	private long nowRealTime = -1;
	private long lastFlushRealTime = -1;
	private boolean debugEnabled = false;
	/**
	 * Wall-clock and timecode bases taken at the first flush; timecodeOffset is measured against
	 * them.
	 */
	private long flushTimecodeBase = -1;
	private long flushRealTimeBase = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean debugTimecodes = false;

	/**
	 * Elapsed wall-clock time minus elapsed timecode since the flush base, refreshed on each
	 * flush.
	 */
	private long timecodeOffset = 0;
	
	/**
	 * Number of trim passes in a row that removed nothing; at 3 the stricter pass runs.
	 */
	private int trimStreak = 0;
	private boolean trimmed = false;

	/**
	 * Highest timecode seen and the packetSeq at which it was last updated; see the rule in
	 * addVideoData.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxSeq = new AtomicLong(-1);
	/**
	 * Each flush builds a new list and swaps it in here, so this class does not change a list
	 * after publishing it.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest key frame that has been published by a flush.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Last merged onMetaData packet; onStreamStart hands it to a newly starting player.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	
	/**
	 * Video marker state: a sequence-header marker stops timing video packets until a NALU marker
	 * packet has passed.
	 */
	private boolean skipVideoTimecode = false;
	private boolean videoNaluSeen = false;
	
	
	
	/**
	 * Audio codec config packets keyed by timecode. A null value marks the point from which the
	 * codec has no config. The map's monitor also guards audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioConfigCount = 0;
	/**
	 * Make sure the first codec info notification goes out once for codecs that have no config
	 * packet.
	 */
	private boolean firstAudioConfig = true;
	private boolean firstVideoInfo = true;
	private AtomicReference<AMFPacket> lastAudioConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of audioCodecConfigs; its monitor also guards videoCodecId.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfig = new AtomicReference<AMFPacket>(null);

	
	/**
	 * Runners are null when nothing of their kind is configured. The pending flags make
	 * initPacketizers build each runner once.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	
	/**
	 * Codec id from the most recent packet header, or -1 before any.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logKeyframes = false;
	
	private ThreadedNotify notifier = null;
	/**
	 * Property-driven H.264 repairs applied in addVideoData; nalMixMode is passed through to the
	 * start-code mix fix.
	 */
	private boolean fixFrameTypes = false;
	private boolean fixNalMix = false;
	private int nalMixMode = 3;
	private boolean repackCodecConfig = false;
	
	/**
	 * License returned by addLicense on the first packet of any type; while it is non-null and
	 * invalid, every packet is dropped.
	 */
	private LicenseHolder license = null;
	private boolean firstPacket = true;
	/**
	 * licenseLock guards the firstPacket hand-off; flushLock serializes flushIfDue and doFlush.
	 */
	private Object licenseLock = new Object();
	private Object flushLock = new Object();
	
	/**
	 * Debug-only drift tracking, created when debugPacketTimecodes is set or when debug logging
	 * and debugTimecodes are both on. After 30 packets of a type, each further packet logs how far
	 * its timecode runs from the wall clock.
	 */
	private class PacketTimecodeDebug
	{
		// base time and timecode, taken over the first 30 video packets
		long videoBaseTime = -1;
		long videoBaseTimecode = -1;
		/**
		 * The base fields are overwritten by each of the first 30 packets, so the base ends up at
		 * the 30th packet's wall time and timecode.
		 */
		int videoCount = 0;
		// base time and timecode, taken over the first 30 audio packets
		long audioBaseTime = -1;
		long audioBaseTimecode = -1;
		int audioCount = 0;
		// time of the last logged flush
		long lastFlushLogTime = -1;
	}
	
	/**
	 * Null when timecode debugging is off.
	 */
	private PacketTimecodeDebug debugState = null;
	private boolean keepSetDataFrame = false;
	private boolean rewriteMetadata = false;
	
    /**
     * Reads the stream's comma-separated transcoder names and keeps each name the application's
     * transcoder control accepts and the vhost defines. For each kept name it creates a transcoder
     * if transcoding is available, runs the license accounting, registers the transcoder with the
     * server and adds it to the stream. A runner on the vhost handler pool is created only if at
     * least one transcoder was added; vhost is always assigned on that path.
     */
    private final void createTranscoders()
    {
    	int numTranscoders = 0;
    	IVHost vhost = null;
    	Map <String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
		String liveStreamTranscoderNames = stream.getLiveStreamTranscoderList();
		if(liveStreamTranscoderNames != null && liveStreamTranscoderNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderDefaults = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoderNames = liveStreamTranscoderNames.replace("", "").replace("", "");
				String []transcoderNames = liveStreamTranscoderNames.split(",");
				for(int i=0;i<transcoderNames.length;i++)
				{
					String liveStreamTranscoderName = transcoderNames[i].trim();
					if(liveStreamTranscoderName.length() > 0)
					{
						// The control decides per stream, so the same name can be accepted for one
						// stream and refused for another.
						if(appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderName, stream))
						{
							LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderDefaults.getLiveStreamTranscoderDef(liveStreamTranscoderName);
							if(liveStreamTranscoderDef != null)
							{
								if (LiveStreamTranscoder.isTranscoderAvailable()) {
									ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderDef);
									if(liveStreamTranscoder != null)
									{
										LicenseHolder holder = liveStreamTranscoder.getLicenseHolder();
										// License counting runs only for transcoders that expose a
										// holder and report a loaded template.
										if (holder != null) {
											liveStreamTranscoder.isTemplateLoaded();
											if (liveStreamTranscoder.isTemplateLoaded()) {
												try
									            {
													// Builds data as a plain copy of ModuleConnect.lc,
													// and inKey as the same bytes with each byte j XORed
													// with md11[(j+11) % md11.length]; for a 4-byte
													// md11, j=0 uses md11[3].
													int licenseType = 1;
									   		    	BigInteger rmk = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 85 + 39));
										   		    BigInteger rmkfp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(723 / 161, ""));
										   		    byte[] md11 = rmk.toByteArray();
										   		    byte[] lfp11 = rmkfp.toByteArray();
										   		    byte[] data = new byte[ModuleConnect.lc.length];
										   		    byte[] inKey = new byte[ModuleConnect.lc.length];
										   		    System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
										   		    System.arraycopy(ModuleConnect.lc, 0, inKey, 0, ModuleConnect.lc.length);
										   		    for(int j=0;j<inKey.length;j++)
										   		    {
										   		    	inKey[j] = (byte) (inKey[j] ^ md11[((j+11)%md11.length)]);
										   		    }
										   		    
													LicenseCounter totalCounter = Server.getInstance().getLicenseCounter(licenseType);
										            LicenseCounter hostCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
										            boolean found;
										            // Validation and the accept or reject run while
										            // holding the server-wide counter for this license
										            // type, so no other code synchronizing on it runs
										            // between the check and the decision.
										            synchronized (totalCounter) {
										                found = hostCounter.validateNewConnection(holder, data);
										                if (found) {
										                	hostCounter.acceptConnection(holder, inKey);
										                } else {
										                	hostCounter.rejectConnection(holder, 0, inKey);
										                }
										            }
										   		    
										   		    boolean rmk1ok = false;
										   		    if(data != null)
										   		    {
											        	// Rebuilds the expected bytes from ModuleConnect.lc
											        	// with four XOR passes over lfp11 and md11 at
											        	// shifted indexes. Any byte that differs from data
											        	// logs both values and ends the process with
											        	// System.exit(1).
											        	byte[] dataCheck = new byte[ModuleConnect.lc.length];
											        	
											    		System.arraycopy(ModuleConnect.lc, 0, dataCheck, 0, ModuleConnect.lc.length);
											    		for(int j=0;j<ModuleConnect.lc.length;j++)
											    		{
											    			dataCheck[j] = (byte) (dataCheck[j] ^ lfp11[((j+3)%lfp11.length)]);
											    			dataCheck[j] = (byte) (dataCheck[j] ^ md11[((j+8)%md11.length)]);
											    			dataCheck[j] = (byte) (dataCheck[j] ^ lfp11[((j+2)%lfp11.length)]);
											    			dataCheck[j] = (byte) (dataCheck[j] ^ md11[((j+1)%md11.length)]);
											    			if(dataCheck[j] != data[j])
											    			{
																WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", -20 - -46) + data[j] + "" + dataCheck[j]);
												    			System.exit(1);
											    			}
											    		}
										    		}


										   		    if(inKey != null)
										   		    {
											    		// Second consistency check: ModuleConnect.lc XORed
											    		// with md11 at j+11 and lfp11 at j+8 must equal
											    		// inKey byte for byte, or the process exits after
											    		// logging sizes and values.
											    		byte[] dataCheck1 = new byte[ModuleConnect.lc.length];
											    		System.arraycopy(ModuleConnect.lc, 0, dataCheck1, 0, ModuleConnect.lc.length);
											    		for(int j=0;j<ModuleConnect.lc.length;j++)
											    		{
											    			byte checkval = dataCheck1[j];
											    			byte checkval1 = dataCheck1[j] ^= md11[((j+11)%md11.length)];
											    			byte checkval2 = dataCheck1[j] ^= lfp11[((j+8)%lfp11.length)];
											    			
											    			if(inKey[j] != dataCheck1[j])
											    			{
																WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(92 + 91, "") + j + Base64.insert("", 3 * 19) + inKey[j] + Base64.insert("", 21 - 34) + dataCheck1[j] + Base64.insert("", 4 + 115) + checkval + "" + checkval1 + "" + checkval2 + "" + Base64.insert("", 12 + 125) + md11.length + "" + lfp11.length +
																		FileChunk.getChars(47 * 41, "") + inKey.length + "" + ModuleConnect.lc.length + "" + dataCheck1.length + "");
																System.exit(1);
											    			}
											    		}

										   		    }
										   		    // A rejected connection only logs a warning with the
										   		    // application context and stream name; the
										   		    // transcoder is still registered and added below.
										   		    if (!found) {
										   		    	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.getChars(63 * 45, ""), appInstance.getContextStr() + "" + stream.getName()));
									            	}
								 	    		}catch (Exception e) {
								 	    		}
											}
											// Runs for every created transcoder, with or without a
											// holder. Exceptions in this block and the one above
											// are dropped, and setup continues to the registration
											// below.
											try{
												BigInteger rmk = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 813 / 132));
									   		    BigInteger rmkfp = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -63 - 43));
									   		    byte[] md1 = rmk.toByteArray();
									   		    byte[] lfp = rmkfp.toByteArray();
									   		    
									   		    byte[] inKey = new byte[ModuleConnect.lc.length];
									   		    System.arraycopy(ModuleConnect.lc, 0, inKey, 0, ModuleConnect.lc.length);
									   		    for(int j=0;j<inKey.length;j++)
									   		    {
									   		    	inKey[j] = (byte) (inKey[j] ^ md1[((j+11)%md1.length)]);
									   		    }

									   		    // register the transcoder so template changes can be applied while running
									   		    Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, inKey);

									   		    if(inKey != null)
									   		    {
										    		byte[] dataCheck = new byte[ModuleConnect.lc.length];
										    		// inKey was built from md1 alone, so this check
										    		// compares it against lc XORed with both md1 and
										    		// lfp; any mismatch logs and ends the process.
										    		System.arraycopy(ModuleConnect.lc, 0, dataCheck, 0, ModuleConnect.lc.length);
										    		for(int j=0;j<ModuleConnect.lc.length;j++)
										    		{
										    			dataCheck[j] = (byte) (dataCheck[j] ^ md1[((j+11)%md1.length)]);
										    			dataCheck[j] = (byte) (dataCheck[j] ^ lfp[((j+13)%lfp.length)]);
										    			if(inKey[j] != dataCheck[j])
										    			{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(13 * 37, "") + inKey[j] + "" + dataCheck[j]);
											    			System.exit(1);
										    			}
										    		}
									   		    }
								 	    	}catch (Exception e) {
								 	    	}

											// Stored on the stream by name and also collected for
											// the runner built after the loop.
											stream.putLiveStreamTranscoder(liveStreamTranscoderName, liveStreamTranscoder);
											liveStreamTranscoders.put(liveStreamTranscoderName, liveStreamTranscoder);
											numTranscoders++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Only reached with numTranscoders > 0, which implies vhost was set inside the loop.
		if (numTranscoders > 0) {
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
   }

    /**
     * Parses the stream's packetizer names the same way as createTranscoders and keeps those the
     * packetizer control accepts and the vhost defines. The runner receives only the names, each
     * mapped to null; no packetizer instance is created here.
     */
    private final void createPacketizers()
    {
    	int numPacketizers = 0;
    	IVHost vhost = null;
    	Map <String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
		String liveStreamPacketizerNames = stream.getLiveStreamPacketizerList();
		if(liveStreamPacketizerNames != null && liveStreamPacketizerNames.length() > 0)
		{
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerDefaults = vhost.getLiveStreamPacketizerList();
				liveStreamPacketizerNames = liveStreamPacketizerNames.replace("", "").replace("", "");
				String []packetizerNames = liveStreamPacketizerNames.split(",");
				for(int i=0;i<packetizerNames.length;i++)
				{
					String liveStreamPacketizerName = packetizerNames[i].trim();
					if(liveStreamPacketizerName.length() > 0)
					{
						if(appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketizerName, stream))
						{
							LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerDefaults.getLiveStreamPacketizerDef(liveStreamPacketizerName);
							if(liveStreamPacketizerDef != null)
							{
								// Repeater definitions, and definitions whose excluded property is
								// true, are left out.
								if (!liveStreamPacketizerDef.isRepeater()) {
									boolean excluded = liveStreamPacketizerDef.getProperties().getPropertyBoolean("excluded", false);
									if (!excluded) {
										liveStreamPacketizers.put(liveStreamPacketizerName, null);
										numPacketizers++;
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (numPacketizers > 0) {
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
    }
    
	/**
	 * Builds DVR recorders for the stream's recorder names, with the same name parsing, license
	 * type 3 accounting and exit-on-mismatch checks as createTranscoders. A rejected license only
	 * warns, and the recorder is still added.
	 */
	private final void createDvrRecorders()
	{
		int numDvrRecorders = 0;
		IVHost vhost = null;
		
		try
		{
			// stop when the class cannot be loaded
			Class.forName("com.lanteza.wms.dvr.LiveStreamDvrRecorder");
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		
		Map<String, ILiveStreamDvrRecorder> liveStreamDvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
		String liveStreamDvrRecorderNames = stream.getDvrRecorderList();
		if (liveStreamDvrRecorderNames != null && liveStreamDvrRecorderNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList recorderDefaults = vhost.getDvrRecorderList();
				liveStreamDvrRecorderNames = liveStreamDvrRecorderNames.replace("", "").replace("", "");
				String[] recorderNamesArray = liveStreamDvrRecorderNames.split(",");
				for (int i = 0; i < recorderNamesArray.length; i++)
				{
					String liveStreamDvrRecorderName = recorderNamesArray[i].trim();
					if (liveStreamDvrRecorderName.length() > 0)
					{
						// Both conditions are needed: the control must approve this stream and the
						// vhost must define the recorder name.
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(liveStreamDvrRecorderName, stream) && 
								recorderDefaults.getDvrRecorderDef(liveStreamDvrRecorderName) != null)
						{
							ILiveStreamDvrRecorder liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), liveStreamDvrRecorderName, true);
							if (liveStreamDvrRecorder != null)
							{
								LicenseHolder holder = liveStreamDvrRecorder.getLicenseHolder();
								if (holder != null) {
									int licenseType = 3;
					   		    	BigInteger rmk = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 589 / 134));
						   		    BigInteger rmkfp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(17 * 35, ""));
						   		    byte[] md11 = rmk.toByteArray();
						   		    byte[] lfp11 = rmkfp.toByteArray();
						   		    byte[] data = new byte[ModuleConnect.lc.length];
						   		    byte[] inKey = new byte[ModuleConnect.lc.length];
						   		    System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
						   		    System.arraycopy(ModuleConnect.lc, 0, inKey, 0, ModuleConnect.lc.length);
						   		    for(int j=0;j<inKey.length;j++)
						   		    {
						   		    	inKey[j] = (byte) (inKey[j] ^ md11[((j+11)%md11.length)]);
						   		    }
						   		    
									LicenseCounter totalCounter = Server.getInstance().getLicenseCounter(licenseType);
						            LicenseCounter hostCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
						            boolean found;
						            synchronized (totalCounter) {
						                found = hostCounter.validateNewConnection(holder, data);
						                if (found) {
						                	hostCounter.acceptConnection(holder, inKey);
						                } else {
						                	hostCounter.rejectConnection(holder, 0, inKey);
						                }
						            }
						   		    
						   		    boolean rmk1ok = false;
						   		    if(data != null)
						   		    {
							        	byte[] dataCheck = new byte[ModuleConnect.lc.length];
							        	
							    		System.arraycopy(ModuleConnect.lc, 0, dataCheck, 0, ModuleConnect.lc.length);
							    		for(int j=0;j<ModuleConnect.lc.length;j++)
							    		{
							    			dataCheck[j] = (byte) (dataCheck[j] ^ lfp11[((j+3)%lfp11.length)]);
							    			dataCheck[j] = (byte) (dataCheck[j] ^ md11[((j+8)%md11.length)]);
							    			dataCheck[j] = (byte) (dataCheck[j] ^ lfp11[((j+2)%lfp11.length)]);
							    			dataCheck[j] = (byte) (dataCheck[j] ^ md11[((j+1)%md11.length)]);
							    			if(dataCheck[j] != data[j])
							    			{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", 15 + 13) + data[j] + "" + dataCheck[j]);
								    			System.exit(1);
							    			}
							    		}
						    		}


						   		    if(inKey != null)
						   		    {
							    		byte[] dataCheck1 = new byte[ModuleConnect.lc.length];
							    		System.arraycopy(ModuleConnect.lc, 0, dataCheck1, 0, ModuleConnect.lc.length);
							    		for(int j=0;j<ModuleConnect.lc.length;j++)
							    		{
							    			byte checkval = dataCheck1[j];
							    			byte checkval1 = dataCheck1[j] ^= md11[((j+11)%md11.length)];
							    			byte checkval2 = dataCheck1[j] ^= lfp11[((j+8)%lfp11.length)];
							    			
							    			if(inKey[j] != dataCheck1[j])
							    			{
												WMSLoggerFactory.getLogger(null).error(Base64.insert("", 748 / 115) + j + Base64.insert("", 108 - 35) + inKey[j] + FileChunk.getChars(754 / 157, "") + dataCheck1[j] + Base64.insert("", 11 * 13) + checkval + "" + checkval1 + "" + checkval2 + "" + FileChunk.getChars(-59 - 52, "") + md11.length + "" + lfp11.length +
														FileChunk.getChars(423 / 100, "") + inKey.length + "" + ModuleConnect.lc.length + "" + dataCheck1.length + "");
												System.exit(1);
							    			}
							    		}

						   		    }
						   		    if (!found) {
						   		    	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.insert("", 19 * 25), appInstance.getContextStr() + "" + stream.getName()));
					            	}

									stream.putDvrRecorder(liveStreamDvrRecorderName, liveStreamDvrRecorder);
									liveStreamDvrRecorders.put(liveStreamDvrRecorderName, liveStreamDvrRecorder);
									numDvrRecorders++;
								}
							}
						}
					}
				}
			}
		}
		
		if (numDvrRecorders > 0) {
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrRecorders);
		}
	}

	/**
	 * Adds one null token to the notifier's queue. If the notifier has finished its previous run,
	 * this call claims it under the queue lock and submits it to the pool, so at most one run per
	 * notifier is active and later flushes only add tokens. The debug log shows the published list
	 * size and milliseconds since the previous kick.
	 */
	private final void kickNotifier()
	{
		boolean queueHandlerStart = false;
		synchronized(notifier.notifyQueue)
		{
			notifier.notifyQueue.add(null);
			if (notifier.processingCompleted)
			{
				notifier.processingCompleted = false;
				queueHandlerStart = true;
			}
		}
		
		if (queueHandlerStart)
			threadPool.execute(notifier);
		
		if (debugEnabled)
		{
			long nowTime = System.currentTimeMillis();
			long elapsed = lastNotifyTime == -1 ? 0 : nowTime - lastNotifyTime;
			lastNotifyTime = nowTime;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-29 + 50, "") + stream.getContextStr() + 
					Base64.insert("", 49 * 63) + packetList.get().size() + Base64.insert("", 91 - 48) + elapsed);
		}
	}
	
	/**
	 * Binds the receiver to its stream, creates the notifier and takes the vhost thread pool, then
	 * lets stream properties override the defaults. Missing properties leave the field values
	 * unchanged. packetSorter is created here only when sortPackets is on, so sorting must be
	 * decided before the first packet.
	 */
	public void init(IMediaStream s)
	{
		this.stream = s;
		this.notifier = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();

		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			threadedNotify = props.getPropertyBoolean("threadedNotify", threadedNotify);
			flushInterval = props.getPropertyInt("flushInterval", flushInterval);
			debugTimecodes = props.getPropertyBoolean("debugTimecodes", debugTimecodes);
			sortPackets = props.getPropertyBoolean("sortPackets", sortPackets);
			sortWindow = props.getPropertyInt("sortWindow", sortWindow);
			audioOffset = props.getPropertyInt("audioOffset", audioOffset);
			videoOffset = props.getPropertyInt("videoOffset", videoOffset);
			logKeyframes = props.getPropertyBoolean("logKeyframes", logKeyframes);
			fixFrameTypes = props.getPropertyBoolean("fixFrameTypes", fixFrameTypes);
			fixNalMix = props.getPropertyBoolean("fixNalMix", fixNalMix);
			nalMixMode = props.getPropertyInt("nalMixMode", nalMixMode);
			repackCodecConfig = props.getPropertyBoolean("repackCodecConfig", repackCodecConfig);
			keepSetDataFrame = props.getPropertyBoolean("keepSetDataFrame", keepSetDataFrame);
			rewriteMetadata = props.getPropertyBoolean("rewriteMetadata", rewriteMetadata);
			
			// The property turns timecode debugging on by itself; debugTimecodes needs debug
			// logging as well.
			if (props.getPropertyBoolean("debugPacketTimecodes", false) || (debugEnabled && debugTimecodes))
				debugState = new PacketTimecodeDebug();
			
			if (audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(43 + 10, "") + this.stream.getSrc() + FileChunk.getChars(29 + 114, "") + audioOffset);
			if (videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.insert("", 2 - 61) + this.stream.getSrc() + FileChunk.getChars(48 - -31, "") + videoOffset);		
			if (sortPackets) {
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(60 + 16, "") + this.stream.getSrc() + FileChunk.getChars(5 * 13, "") + sortWindow);		
			}
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 17 * 45) + stream.getContextStr() + Base64.insert("", 11 - -3) + threadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 41 - 37) + stream.getContextStr() + Base64.insert("", 225 / 35) + flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(-49 - -11, "") + stream.getContextStr() + FileChunk.getChars(99 - 13, "") + debugTimecodes);
		}
	}
	
	/**
	 * Each kind of runner is created on the first call only. close and resetTimecodes do not reset
	 * the pending flags, so runners are built once per receiver. Order: packetizers, DVR
	 * recorders, transcoders.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			createPacketizers();
			packetizersPending = false;
		}
		
		if (dvrPending)
		{
			createDvrRecorders();
			dvrPending = false;
		}
		
		if (transcodersPending)
		{
			createTranscoders();
			transcodersPending = false;
		}
	}
	
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean fromPublish)
	{
		initPacketizers();
		
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(packet, timecode, fromPublish);
	}


	/**
	 * Every timed packet goes to the packetizer, transcoder and DVR runners, in that order, before
	 * flushIfDue may publish it.
	 */
	protected void newPacket(AMFPacket packet)
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.handlePacket(packet);
		
		if (transcoderRunner != null)
			transcoderRunner.handlePacket(packet);
		
		if (dvrRunner != null)
			dvrRunner.handlePacket(packet);
	}
	
	/**
	 * Resets timecodes in each existing runner after making sure the runners exist.
	 */
	protected void resetTimecodePacketizer()
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();
		
		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();
		
		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}
	
	/**
	 * The forced flush comes first, so packets already pending are published under the old timing
	 * before the state is cleared. Unlike close, packetSeq and outSeq keep counting, and a fresh
	 * sorter is created even when sorting is off.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(902 / 247, "") + stream.getContextStr() + Base64.insert("", 45 * 7));
		
		flushIfDue(0, true);
	
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		pendingMaxTimecode = -1;
		lastFlushTimecode = -1;
		nowRealTime = -1;
		lastFlushRealTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxSeq.set(-1);
		trimStreak = 0;
		trimmed = false;
		
		skipVideoTimecode = false;
		videoNaluSeen = false;
		videoCodecId = -1;
		audioCodecId = -1;
		
		flushTimecodeBase = -1;
		flushRealTimeBase = -1;
		
		// Readers see an empty list until the next flush after the reset.
		packetList.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfig.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfig.set(null);
		firstAudioConfig = true;
		firstVideoInfo = true;
		
		if(debugState!=null)
			debugState = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}

    /**
     * Reads the field once into a local, so a reset to null between the null check and the call
     * cannot raise an exception. Returns the in-progress packet's getMissing, or defVal when no
     * video packet is being assembled.
     */
    public int getVideoMissing(int defVal)
    {
    	int ret = defVal;
    	AMFPacket tmpPacketVideo = videoPacket;
    	if (tmpPacketVideo != null)
    		ret = tmpPacketVideo.getMissing();
    	
		return ret;		
    }

    /**
     * Same pattern as getVideoMissing, for the data packet under assembly.
     */
    public int getDataMissing(int defVal)
    {
    	int ret = defVal;
    	AMFPacket tmpPacketData = dataPacket;
    	if (tmpPacketData != null)
    		ret = tmpPacketData.getMissing();
    	
		return ret;		
    }

    /**
     * Same pattern as getVideoMissing, for the audio packet under assembly.
     */
    public int getAudioMissing(int defVal)
    {
    	int ret = defVal;
    	AMFPacket tmpPacketAudio = audioPacket;
    	if (tmpPacketAudio != null)
    		ret = tmpPacketAudio.getMissing();
    	
		return ret;		
    }

    /**
     * Type 8 is audio and type 9 is video, sized to the full message length. An existing packet is
     * kept, so later chunks append to it.
     */
    private final void createAudioPacket(int size)
	{
    	if (audioPacket == null)
    		audioPacket = new AMFPacket(8, src, size);
	}

	private final void createVideoPacket(int size)
	{
    	if (videoPacket == null)
    		videoPacket = new AMFPacket(9, src, size);
	}
	
	/**
	 * Data packets take their type from the stream instead of a fixed value.
	 */
	private final void createDataPacket(int size)
	{
    	if (dataPacket == null)
    		dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}
    
	/**
	 * Throws away a half-assembled video packet, with a warning, before a new one starts.
	 */
	public void startVideoPacket()
	{
    	if (videoPacket != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-62 - 35, "") + stream.getContextStr() + Base64.insert("", 63 * 9));
    		videoPacket = null;
    	}
	}

	/**
	 * Appends one chunk to the video packet and returns while it is unfinished. A complete packet
	 * is inspected: marker state, codec config capture and optional H.264 repairs. It is then
	 * timed, queued or sorted, sent to the runners and possibly flushed. Packets skipped by the
	 * marker rule are dropped without being queued. The packet field is cleared at the end even
	 * when processing throws.
	 */
	public void addVideoData(byte[] data, int offset, int size, int len, long ts)
	{
		boolean first = false;
		// The first call of any of the three add methods clears firstPacket under licenseLock, so
		// exactly one call performs the license setup.
		synchronized(licenseLock)
		{
			if(firstPacket)
			{
				first = true;
				firstPacket = false;
			}
		}

		if(first)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int additionalLicenses = 0;
			// For transcoded output streams, hashes the extension, name, hex of a sinfo value and
			// a suffix into an int. Each byte multiplies by shift sums and XORs in the byte,
			// wrapping on overflow; the sign bit is then cleared. A match with the stream's getTss
			// requests 8 additional licenses.
			if (stream.isTranscodeResult()) {
				byte[] lfp11 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				int test1 = 0;
	    		byte[] test2 = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lfp11) + Base64.insert("", 178 / 52)).getBytes();
				test1 = Integer.MAX_VALUE;
				for(int i=0;i<test2.length;i++) {
					test1 += (test1 << 1) + (test1 << 4) + (test1 << 7) + (test1 << 8) + (test1 << 24);
	                test1 = test1 ^ test2[i];
				}
				test1 &= Integer.MAX_VALUE;
				if (test1 == ((MediaStream)stream).getTss())
					additionalLicenses = 8;
			}
			
			// An invalid license logs one warning here; the check below then drops this and every
			// later packet of any type.
			license = stream.getStreams().addLicense(stream, additionalLicenses);
            if (license != null && !license.isValid()) {
            	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.getChars(25 * 15, ""), appInstance.getContextStr() + "" + stream.getName()));
            }
		}

		
		if(license != null && !license.isValid())
			return;
		
    	createVideoPacket(len);
    	// A nonzero result returns with the packet kept in place, so the next chunk continues the
    	// same packet.
    	if (videoPacket.addData(data, offset, size) != 0)
    		return;
    	
    	try {
	        // Example: ts 1000 with videoOffset -200 gives vts 800, which is used for the config
	        // maps, the deltas and the flush.
	        long vts = ts + videoOffset;

	        int codecId = -1;
	    	boolean doAddTimecode = true;
	        boolean isMarker = false;
	    	int nalLen = -1;
	    	int b1 = 0; 
	    	int b2 = 0; 

	        if (len >= 1)
	        {
	        	b1 = videoPacket.getFirstByte();
		        // The low nibble of the first byte is the codec id and the high nibble is the
		        // frame type, so 0x17 gives codec 7 and frame type 1.
		        codecId = (b1 & 0x0F);
	        }
	        if (len >= 2)
	        	b2 = videoPacket.getSecondByte();

	        // (b1 & 0x50) == 0x50 needs both the 0x40 and 0x10 bits. Because the skip check runs
	        // before the NALU-seen check, the NALU marker itself is still skipped and timing
	        // resumes with the packet after it.
	        if (len == 2 && (b1 & 0x50) == 0x50 && (b2 == 0 || b2 == 1))
	        {
	        	// two-byte marker packet: 0 suspends timecode updates, 1 resumes them after this packet
	        	isMarker = true;
	        	
	        	boolean isSequenceHeader = b2 == 0x00;
	        	boolean isNALU = b2 == 0x01;
	        	
	        	if (isSequenceHeader)
	        	{
	        		skipVideoTimecode = true;
	        		videoNaluSeen = false;
	        	}
	        	else if (isNALU)
	        	{
	        		videoNaluSeen = true;
	        	}
	        }
	        
	        if (skipVideoTimecode)
	        	doAddTimecode = false;
	        
	        if (videoNaluSeen)
	        	skipVideoTimecode = false;
	        
	        if (codecId != -1)
	        {
		        // Written under the config map's monitor because getVideoCodecId and
		        // setVideoCodecId read and write under the same lock.
		        synchronized(videoCodecConfigs)
		        {
		        	this.videoCodecId = codecId;
		        }
	        }
	        
	        if (len >= 2 && codecId != -1)
	        {
		        if (codecId == 7)
		        {
	        		// NAL length size of the config in effect at vts, falling back to 4; all
	        		// length parsing and writing below depends on it.
	        		nalLen = getNALUnitSizeLength(vts);
                	if (isMarker == false && b2 == 0x01 && len > 13)
                	{
                		// fix H264 data if it's not in NALU format
    		        	byte data2[] = videoPacket.getData();
	    		        // Skips 2 bytes of frame and packet type plus 3 bytes of composition time,
	    		        // then reads the first length field.
	    		        int nPos = 2+3;
	    		        int vLen = BufferUtils.byteArrayToInt(data2, nPos, nalLen);
	    		        nPos += nalLen;
	    		        // The rewrite runs only when the first length covers the rest of the
	    		        // packet and that payload starts with 00 00 00 01. Example: len 100 and
	    		        // nalLen 4 give nPos 9, so vLen must be 91.
	    		        if (vLen == len - nPos && data2[nPos+0] == 0x00 && data2[nPos+1] == 0x00 && data2[nPos+2] == 0x00 && data2[nPos+3] == 0x01)
	    		        {
	    		        	// frame is in start code format but is missing NALU size parameter
	    		        	byte[] videoDataData = new byte[len - nalLen];
	    		        	// copy the first 2+3 bytes
	    		        	System.arraycopy(data2, 0, videoDataData, 0, 5);
	    		        	
	    		        	// copy the rest without the size field
	    		        	System.arraycopy(data2, 5+nalLen, videoDataData, 5, len - (5+nalLen));
	    		        	videoPacket.setDataBuffer(videoDataData);
	    		        	
	    		        	// replace each start code with the length of the NAL unit it starts
	    		        	int dataStartPos = 2+3;
	    		        	// Each start code found after the first closes the previous unit: its
	    		        	// 4 bytes are overwritten with that unit's length. Example: starts at
	    		        	// 5 and 30 write 30 - 5 - 4 = 21 at offset 5. Lengths are written as 4
	    		        	// bytes whatever nalLen is.
	    		        	for(nPos=2+3+4; nPos<videoDataData.length-4; nPos++)
	    		        	{
	    		        		if (videoDataData[nPos+0] == 0x00 && videoDataData[nPos+1] == 0x00 && videoDataData[nPos+2] == 0x00 && videoDataData[nPos+3] == 0x01)
	    		        		{
		    		        		int vLenVal = nPos-dataStartPos-4;
		    		        		BufferUtils.intToByteArray(vLenVal, videoDataData, dataStartPos, 4);
		    		        		dataStartPos = nPos;
	    		        		}
	    		        	}

	    		        	// The last unit runs to the end of the buffer.
	    		        	int vLenVal = videoDataData.length-dataStartPos-4;
	    		        	BufferUtils.intToByteArray(vLenVal, videoDataData, dataStartPos, 4);
                		}
                		
	    		        int origSize = videoPacket.getSize();
	    		        // Runs only with 4-byte lengths, fixNalMix set and a payload past the
	    		        // header. On failure the buffer stays as it was and an error is logged;
	    		        // the size is read again because the fix can change it.
	    		        if (nalLen==4 && fixNalMix && origSize > 5) {
		    		        try {
		    		        	byte[] fixMixData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalMixMode);
		    		        	videoPacket.setDataBuffer(fixMixData);
		    		        }
		    		        catch (Exception e)
		    		        {
    		        			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 33 * 27) + e.toString());
		    		        }
		    		        origSize = videoPacket.getSize();
	    		        }
	    		        // If the frame type found in the NAL data differs from the header's, and
	    		        // both are between 1 and 3, the header nibble is rewritten. Example:
	    		        // header 0x27 with an extracted type 1 becomes 0x17. b1 is updated too, so
	    		        // the repack below sees the corrected type.
	    		        if (fixFrameTypes && origSize > 5) {
	    		        	int frameTypeFromFix = -1;
	    		        	try {
	    		        		frameTypeFromFix = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLen);
	    		        	}
	    		        	catch (Exception e) {
	    		        		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(70 + 5, "") + e.toString());
	    		        	}
	    		        	
	    		        	int frameTypeFromData = FLVUtils.getFrameType(b1);
	    		        	
	    		        	if (frameTypeFromData != frameTypeFromFix && frameTypeFromData >= 1 && frameTypeFromData <= 3 && frameTypeFromFix >= 1 && frameTypeFromFix <= 3)
	    		        	{
	    		        		byte[] frameHeader = videoPacket.getData();
	    		        		b1 = frameHeader[0] = (byte)((frameHeader[0] & 0x0F) | (frameTypeFromFix<<4));
	    		        	}
	    		        }
			        	
	    		        // Rebuilds the frame so it begins with an access unit delimiter and, for
	    		        // key frames, carries SPS and PPS.
	    		        if (repackCodecConfig && origSize > 5)
	    		        {
	    		        	int frameType = FLVUtils.getFrameType(b1);
	    		        	
	    		        	int audIndex = -1;
	    		        	int spsIndex = -1;
	    		        	int ppsIndex = -1;
	    		        	
	    		        	// points at one NAL unit (including its size field)
	    		        	class TmpNalPtr {
	    		        		byte data[] = null;
	    		        		int offset = 0;
	    		        		int len;
	    		        		
	    		        		public TmpNalPtr(byte[] data, int offset, int len) {
	    		        			this.data = data;
	    		        			this.offset = offset;
	    		        			this.len = len;
	    		        		}
	    		        	}

	    		        	List<TmpNalPtr> nalPtrs = new ArrayList<TmpNalPtr>();
	    		        	byte[] frameData = videoPacket.getData();
	    		        	
	    		        	// scan through NAL units and record their positions
	    		        	int scanPos = 5;
	    		        	boolean nalSizesValid = true;
		    		        while(true)
		    		        {
		    		        	if (scanPos+nalLen+1 > origSize)
		    		        		break;
		    		        	int nalSize = BufferUtils.byteArrayToInt(frameData, scanPos, nalLen);
		    		        	if (nalSize < 0 || nalSize > origSize - (scanPos+nalLen))
		    		        	{
		    		        		nalSizesValid = false;
		    		        		break;
		    		        	}
		    		        	byte vType = (byte)(frameData[scanPos+nalLen]&0x1F);
		    		        	if (vType == 9)
		    		        		audIndex = scanPos;
		    		        	else if (vType == 7)
		    		        		spsIndex = scanPos;
		    		        	else if (vType == 8)
		    		        		ppsIndex = scanPos;
		    		        	nalPtrs.add(new TmpNalPtr(frameData, scanPos, nalLen+nalSize));
	    			            scanPos += nalLen + nalSize;
	    			            if (scanPos >= origSize)
	    			               	break;
		    		        }
	    		        	
	    		        	// insert missing NAL units
	    		        	boolean modified = false;
	    		        	if (audIndex < 0)
	    		        	{
	    		        		// Only the last byte of the length field is set, which makes a
	    		        		// big-endian length of 2 for the 2-byte delimiter. It goes to
	    		        		// position 0 of the unit list.
	    		        		byte[] newData = new byte[nalLen+2];
    		        			newData[nalLen-1] = 0x02;	// NAL size = 2
    		        			newData[nalLen+0] = 0x09;	// NALU type=9 (AUD)
    		        			newData[nalLen+1] = 0x30;	// AUD=0x30 (I and P slices)
	    		        			
    		        			if (frameType == 1)
    		        				newData[nalLen+1] = 0x10;	// AUD=0x10 (I slices only)
		        				else if (frameType == 3)
		        					newData[nalLen+1] = 0x50;	// AUD=0x50 (I, P and B slices)
	    		        		
		        				nalPtrs.add(0, new TmpNalPtr(newData,0,newData.length));
	    		        		modified = true;
	    		        	}
	    		        	
	    		        	// make sure keyframes include SPS/PPS records
	    		        	if (frameType == 1 && (spsIndex < 0 || ppsIndex < 0))
	    		        	{
	    		        		// Takes SPS and the first PPS from the config in effect at vts.
	    		        		// SPS is inserted at list position 1 and PPS at position 2, after
	    		        		// the first unit in the list.
	    		        		AMFPacket videoConfigPacket = getVideoCodecConfigPacket(vts);
	    		        		if (videoConfigPacket != null)
	    		        		{
	    		        			byte[] configData = videoConfigPacket.getData();
	    		        			if (configData != null)
	    		        			{
	    		        				int configLen = videoConfigPacket.getSize();
	    		        				if (configLen > 5)
	    		        				{
	    		        					H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configData, 5, configLen-5);
	    		        					if (configParts.sps != null && configParts.ppss != null)
	    		        					{
	    		        						if (spsIndex < 0)
	    		        						{
	    		        							byte[] sps = configParts.sps; 
		    		        						byte[] newData = new byte[nalLen+sps.length];
		    		        						BufferUtils.intToByteArray(sps.length, newData, 0, nalLen);
	    		        							newData[nalLen] = 0x07;	// NALU type=7 (SPS)
    		        								System.arraycopy(sps, 0, newData, nalLen, sps.length);
    		        								nalPtrs.add(1, new TmpNalPtr(newData,0,newData.length));
		    		        						modified = true;
	    		        						}
	    		        						
	    		        						if (ppsIndex < 0)
	    		        						{
	    		        							byte[] pps = configParts.ppss.get(0); 
		    		        						byte[] newData = new byte[nalLen+pps.length];
		    		        						BufferUtils.intToByteArray(pps.length, newData, 0, nalLen);
	    		        							newData[nalLen] = 0x08;	// NALU type=8 (PPS)
    		        								System.arraycopy(pps, 0, newData, nalLen, pps.length);
    		        								nalPtrs.add(2, new TmpNalPtr(newData,0,newData.length));
		    		        						modified = true;
	    		        						}
	    		        					}
	    		        				}
	    		        			}
	    		        		}
	    		        	}
    	                	
	    		        	// New length is the 5-byte header plus every unit's length. Example:
	    		        	// inserting a 6-byte delimiter (nalLen 4) in front of 300 bytes of
	    		        	// units gives 311. The header is copied from the original array, which
	    		        	// frameData still holds after setDataBuffer.
	    		        	if (modified && nalSizesValid)
	    		        	{
	    		        		// recreate frame and copy modified data back to videoPacket
	    		        		int newDataLen = 5;
	    		        		for(TmpNalPtr ptr : nalPtrs)
	    		        			newDataLen += ptr.len;
	    		        		byte[] newData = new byte[newDataLen];
	    		        		videoPacket.setDataBuffer(newData);
	    		        		videoPacket.getSize();
	    	            		scanPos = 0;
			    		        System.arraycopy(frameData, scanPos, newData, scanPos, 5);
			    		        scanPos += 5;
	    		        		for(TmpNalPtr ptr : nalPtrs)
	    		        		{
	    		        			System.arraycopy(ptr.data, ptr.offset, newData, scanPos, ptr.len);
		    			            scanPos += ptr.len;
			    		        }
	    		        	}
	    		        }
	    		        
	        			// SEI messages are extracted only when listeners exist, and are written
	        			// back into the packet only if a listener changed them.
	        			if (!this.stream.isVideoH264SEIListenerEmpty())
	        			{
	        				H264SEIMessages msgs = H264SEIMessages.extractSEIMessages(videoPacket, nalLen);
	        				if (msgs != null)
	        				{
	        					this.stream.notifyVideoH264Packet(videoPacket, msgs);
	        					if (msgs.isModified())
	        						msgs.injectSEIMessages(videoPacket, nalLen);
	        				}
	        			}
                	}

	        		// A non-marker packet with type byte 0 is a sequence header: it is stored as
	        		// the config in effect from vts, becomes the last config, and listeners get
	        		// the decoded codec info.
	        		if (isMarker == false && b2 == 0x00)
	        		{
	        			isMarker = true;

	        			synchronized(videoCodecConfigs)
	        			{
	        				videoCodecConfigs.put(new Long(vts), videoPacket);
	        				this.lastVideoConfig.set(videoPacket);
	        				this.videoConfigCount = videoCodecConfigs.size();
	        			}
	        			
        				notifyCodecInfoVideo(codecId, videoPacket);
	        		}
		        }
		        else if (codecId == 11)
		        {
	        		if (isMarker == false && b2 == 0x00)
	        		{
	        			isMarker = true;

	        			synchronized(videoCodecConfigs)
	        			{
	        				videoCodecConfigs.put(new Long(vts), videoPacket);
	        				this.lastVideoConfig.set(videoPacket);
	        				this.videoConfigCount = videoCodecConfigs.size();
	        			}
	        			
        				notifyCodecInfoVideo(codecId, videoPacket);
	        		}
		        }
		        else if (codecId == 8)
		        {
	        		if (isMarker == false && b2 == 0x00)
	        		{
	        			isMarker = true;

	        			synchronized(videoCodecConfigs)
	        			{
	        				videoCodecConfigs.put(new Long(vts), videoPacket);
	        				this.lastVideoConfig.set(videoPacket);
	        				this.videoConfigCount = videoCodecConfigs.size();
	        			}
	        			
        				notifyCodecInfoVideo(codecId, videoPacket);
	        		}
		        }
		        else if (codecId == 10)
		        {
	        		if (isMarker == false && b2 == 0x00)
	        		{
	        			isMarker = true;

	        			synchronized(videoCodecConfigs)
	        			{
	        				videoCodecConfigs.put(new Long(vts), videoPacket);
	        				this.lastVideoConfig.set(videoPacket);
	        				this.videoConfigCount = videoCodecConfigs.size();
	        			}
	        			
        				notifyCodecInfoVideo(codecId, videoPacket);
	        		}
		        }
		        else
		        {
		        	// Other codecs add a null entry only when a config was in effect, so repeated
		        	// packets do not grow the map, and a lookup at or after vts returns null.
		        	AMFPacket lastVideoConfigPacket = this.lastVideoConfig.get();
	        		if (lastVideoConfigPacket != null)
	        		{
	        			// this codec has no codec config: mark that from here on
	        			synchronized(videoCodecConfigs)
	        			{
	        				videoCodecConfigs.put(new Long(vts), null);
	        				this.lastVideoConfig.set(null);
	        				this.videoConfigCount = videoCodecConfigs.size();
	        			}
	        		}
	        		
	        		// Codecs without config packets get a codec info notification just once, for
	        		// the first such packet.
	        		if (firstVideoInfo)
	        		{
	        			notifyCodecInfoVideo(codecId, videoPacket);
	        			firstVideoInfo = false;
	        		}
		        }
	        }

	        // Delta from the previous timed video packet, 0 for the first; computed before
	        // lastVideoTC is moved forward.
	        long videoDelta = (lastVideoTC == -1) ? 0 : (vts - lastVideoTC);
	        if (doAddTimecode)
	        {
	        	packetSeq++;
	        	
	        	lastVideoTC = vts;
	        	
	        	// The maximum normally only rises, but once more than 10 packets have passed since
	        	// its last update any timecode replaces it. Example: maxSeq 100 and packetSeq 111
	        	// accept vts even if it is lower, so a backwards jump is adopted.
	        	if (packetSeq - maxSeq.get() > 10 || vts > maxTimecode.get())
	        	{
	        		maxTimecode.set(vts);
	        		maxSeq.set(packetSeq);
	        	}

	        	videoPacket.setTimecodes(videoDelta, vts);
	        	if (debugState != null)
	        	{
		    		long time = System.currentTimeMillis();
		    		if (debugState.videoCount < 30)
		    		{
		    			debugState.videoBaseTime = time;
		    			debugState.videoBaseTimecode = vts;
		    			debugState.videoCount++;
		    		}
		    		else
		    		{
		    			String codecstr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0x0FF, 2);
		    			String lenstr = StringUtils.intToStr(len, 5);

		    			// Positive means the timecode runs ahead of the wall clock. Example: base
		    			// time 10000, base timecode 5000, vts 6000 at time 10900 gives 100. The
		    			// leading space lines positive values up with negative ones.
		    			long diff = (debugState.videoBaseTime + (vts-debugState.videoBaseTimecode)) - time;
		    			String diffstr = Long.toString(diff);
		    			if (diff > 0)
		    				diffstr = " " + diffstr;
		    			
		    			String dbg = FileChunk.getChars(621 / 146, "") + stream.getContextStr() + Base64.insert("", -13 - 60) + codecstr + Base64.insert("", 71 + 20) + lenstr + Base64.insert("", 313 / 46) + vts + "" + videoDelta + FileChunk.getChars(581 / 137, "") + time + "" + diffstr;
		    			if (debugEnabled)
		    				WMSLoggerFactory.getLogger(null).debug(dbg);
		    			else
		    				WMSLoggerFactory.getLogger(null).info(dbg);
		    		}
	        	}

	        	// With sorting, the sequence number is assigned later from outSeq in doFlush;
	        	// otherwise it is the receive order.
	        	if (sortPackets)
	        	{
	        		packetSorter.addVideo(videoPacket, System.currentTimeMillis());
	        	}
	        	else
	        	{
		        	videoPacket.setSeq(packetSeq);
		        	pendingPackets.add(videoPacket);
	        	}
	        	
	        	// A key frame becomes pending and is published as the last key frame at the next
	        	// flush. The log adds the 3-byte composition offset from bytes 2 to 4. Example:
	        	// decode time 4000 plus offset 80 gives 4080.
	        	if (FLVUtils.isVideoKeyFrame(videoPacket))
	        	{
	        		pendingKeyFrame = videoPacket;
	        		if (logKeyframes)
	        		{
	        			long ptCheck = videoPacket.getAbsTimecode();
	        			long ptImplied = ptCheck;
	        			if (codecId == 7 && len >= 5)
	        			{
		    		        byte data2[] = videoPacket.getData();
		    		        int nPos = 2;
		    		        long cts = BufferUtils.byteArrayToLong(data2, nPos, 3);
		    		        ptImplied = ptCheck + cts;
	        			}
		    			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 41 * 5)+stream.getContextStr()+Base64.insert("", -38 - 1)+ptCheck+Base64.insert("", -34 - 52)+ptImplied);
	        		}
	        	}
	        	
	        	newPacket(videoPacket);
	        	// Not forced: publishes only if the timecode or the wall clock has moved
	        	// flushInterval past the last flush.
	        	flushIfDue(vts, false);
	        }
    	}catch(Exception e) {
    		// Failures are logged at debug level only, and the packet is dropped by the reset
    		// below.
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-34 - -63, "") + stream.getContextStr() + Base64.insert("", 6 - 57) + e.toString());
    	}
    	videoPacket = null;
	}
	
	/**
	 * Builds audio codec info from a packet for MP3 (2), AAC (10) and id 9, which is decoded as a
	 * WebM track. Other ids produce info carrying only the codec id. A decoding failure logs an
	 * error and sends no notification; listener exceptions are caught and logged.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfo = null;
		
		switch(codecId)
		{
			case 2:
			{
				try
				{
					byte[] data2 = packet.getData();
					// The 4 header bytes follow the single FLV audio byte, so at least 6 bytes are
					// needed; a zero sync result means no header was found and nothing is sent.
					if (data2.length > 1+4)
					{
				    	byte[] headerBuf = new byte[4];
				    	MP3HeaderData header = new MP3HeaderData();

						System.arraycopy(data2, 1, headerBuf, 0, 4);
						
						int headerInt = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, header);
						if (headerInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerInt, 0, header);
	
							// Mode 3 is mono and modes 0 to 2 are two channels; an unexpected mode
							// keeps the default of 2.
							int channels=2;
							switch(header.h_mode) {
								case 0:	// stereo
									channels = 2;
									break;
								case 1:	// joint stereo
									channels = 2;
									break;
								case 2:	// dual channel
									channels = 2;
									break;
								case 3:	// single channel
									channels = 1;
									break;
							}
	
	
							codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(28 - 22, "") + stream.getContextStr() + Base64.insert("", 11 * 47) + e.toString());
				}

				break;
			}

			case 10:
			{
				try
				{
					byte[] data2 = packet.getData();
					// Config starts after the audio byte and the packet type byte; the raw config
					// bytes are passed along with the decoded fields.
					int pos = 2;
					AACFrame frame = AACUtils.decodeAACCodecConfig(data2, pos);
					if (frame != null)
					{
						byte[] codecConfigBytes = new byte[data2.length-pos];
						System.arraycopy(data2, pos, codecConfigBytes, 0, codecConfigBytes.length);
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(frame.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
						codecInfo.setAudioChannels(frame.getChannels());
						codecInfo.setAudioSampleFrequency(frame.getSampleRate());
						codecInfo.setCodecConfig(codecConfigBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1051 / 161, "") + stream.getContextStr() + FileChunk.getChars(23 + 93, "") + e.toString());
				}
				break;
			}

			case 9:
			{
				try
				{
					byte[] data2 = packet.getData();
					int pos = 2;
					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(data2, pos, data2.length-pos);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(103 - 53, "") + stream.getContextStr() + FileChunk.getChars(1223 / 189, "") + e.toString());
				}
				break;
			}

			
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
				break;
				
		}
		
		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 27 * 33) + stream.getContextStr() + Base64.insert("", 682 / 203) + e.toString());
			}
		}
	}


	/**
	 * Builds video codec info from a config packet whose payload starts at byte 5: H.264 (7) via
	 * AVCC decoding, id 8 as a WebM track, MPEG-4 (10) and MPEG-2 (11). Other ids produce info
	 * carrying only the codec id. Failures log an error and send nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfo = null;

		switch(codecId)
		{
			case 7:
			{
				int pos = 5;
				try
				{
					byte[] data2 = packet.getData();
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data2, pos);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] codecConfigBytes = new byte[data2.length-pos];
						System.arraycopy(data2, pos, codecConfigBytes, 0, codecConfigBytes.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(configInfo.levelIDC);
						codecInfo.setVideoProfile(configInfo.profileIDC);
						codecInfo.setVideoWidth(configInfo.width);
						codecInfo.setVideoHeight(configInfo.height);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(codecConfigBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 39 * 23) + stream.getContextStr() + Base64.insert("", 439 / 109) + e.toString());
				}
				break;
			}

			case 8:
			{
				try
				{
					byte[] data2 = packet.getData();
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(data2, 5, data2.length-5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 17 + 76) + stream.getContextStr() + Base64.insert("", 122 + 56) + e.toString());
				}
				break;
			}
			
			case 10:
			{
				try
				{
					byte[] data2 = packet.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data2, 5, data2.length-5);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] codecConfigBytes = new byte[data2.length-5];
						System.arraycopy(data2, 5, codecConfigBytes, 0, codecConfigBytes.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(codecConfigBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 84 + 112) + stream.getContextStr() + FileChunk.getChars(26 - -12, "") + e.toString());
				}
				break;
			}
			
			case 11:
			{
				try
				{
					byte[] data2 = packet.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data2, 5, data2.length-5);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] codecConfigBytes = new byte[data2.length-5];
						System.arraycopy(data2, 5, codecConfigBytes, 0, codecConfigBytes.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(codecConfigBytes);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(21 * 43, "") + stream.getContextStr() + Base64.insert("", 1441 / 241) + e.toString());
				}
				break;
			}

			
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}
		
		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 5 * 61) + stream.getContextStr() + FileChunk.getChars(35 * 41, "") + e.toString());
			}
		}
	}
	
	/**
	 * Throws away a half-assembled data packet, with a warning, before a new one starts.
	 */
	public void startDataPacket()
	{
    	if (dataPacket != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -42 - 26) + stream.getContextStr() + FileChunk.getChars(59 * 9, ""));
    		dataPacket = null;
    	}
	}

    /**
     * Runnable submitted by kickNotifier. Each pass removes one token and wakes every play stream
     * of this name that has a client, plus RTSP sessions in play mode on the same stream name.
     * processingCompleted is set under the same lock that kickNotifier checks, so a token added
     * just as a run finishes starts a new run.
     */
    class ThreadedNotify implements Runnable
    {
    	private IMediaStream stream = null;
    	private IApplicationInstance appInstance = null;
    	
    	public List notifyQueue = new ArrayList();
    	public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream s)
		{
			this.stream = s;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(this.notifyQueue)
				{
					if (this.notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						return;
					}
					
					// Tokens carry nothing; each one just causes a single wake-up pass.
					this.notifyQueue.remove(0);
				}

				try
				{
		    	List playStreams = appInstance.getPlayStreamsByName(stream.getName());
		    	if (playStreams != null)
		    	{
		    		for(IMediaStream playStream : (List<IMediaStream>)playStreams)
		    		{
		    			if (playStream.getClient() != null)
		    				((Client)playStream.getClient()).doIdle();
		    		}
		    	}

		    	List rtpSessions = appInstance.getRTPSessions();
		    	if (rtpSessions.size() > 0)
		    	{
		    		String name = stream.getName();
		    		for(RTPSession rtpSession : (List<RTPSession>)rtpSessions)
		    		{
		    			RTPStream rtpStream = rtpSession.getRTSPStream();
		    			if (rtpStream == null || !rtpStream.isModePlay())
		    				continue;
		    			
		    			String rtspStreamName = rtpStream.getStreamName();
		    			if (rtspStreamName == null || !rtspStreamName.equals(name))
		    				continue;
		    			
		    			rtpSession.doIdle();
		    		}
		    	}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).error("ThreadedNotify.run[" + stream.getContextStr() + "]: " + e.toString());
				}
			}
		}
    }
	
	/**
	 * Audio packets carry the codec in the high nibble, so 0xAF gives 10 and returns true.
	 */
	public boolean isAAC(int b1)
	{
		int codecId = (b1 & 0xF0) >> 4;
		return (codecId == 10);
	}
	
	/**
	 * Video packets carry the codec in the low nibble, so 0x17 gives 7 and returns true.
	 */
	public boolean isH264(int b1)
	{
		int codecId = (b1 & 0x0F);
		return (codecId == 7);
	}
	
	public void addDataData(byte[] data, int offset, int size, int len, long ts)
	{
		boolean first = false;
		synchronized(licenseLock)
		{
			if(firstPacket)
			{
				first = true;
				firstPacket = false;
			}
		}

		if(first)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int additionalLicenses = 0;
			if (stream.isTranscodeResult()) {
				byte[] lfp11 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				int test1 = 0;
	    		byte[] test2 = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lfp11) + FileChunk.getChars(106 + 79, "")).getBytes();
				test1 = Integer.MAX_VALUE;
				for(int i=0;i<test2.length;i++) {
					test1 += (test1 << 1) + (test1 << 4) + (test1 << 7) + (test1 << 8) + (test1 << 24);
	                test1 = test1 ^ test2[i];
				}
				test1 &= Integer.MAX_VALUE;
				if (test1 == ((MediaStream)stream).getTss())
					additionalLicenses = 8;
			}
			
			license = stream.getStreams().addLicense(stream, additionalLicenses);
            if (license != null && !license.isValid()) {
            	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.getChars(621 / 97, ""), appInstance.getContextStr() + "" + stream.getName()));
            }
		}
		
		if(license != null && !license.isValid())
			return;
		
    	createDataPacket(len);
    	if (dataPacket.addData(data, offset, size) != 0)
    		return;
    	
    	boolean addPacket = true;
    	boolean notifyOnMetadata = false;
    	
    	try {
			byte[] byteBufData = dataPacket.getData();

			if(byteBufData != null && byteBufData.length > 0) {
				int amfDataOffset = 0;
				// A leading zero byte is skipped before AMF decoding.
				if (byteBufData[amfDataOffset] == 0)
					amfDataOffset++;
				
				AMFDataList dataList = new AMFDataList(byteBufData, amfDataOffset, byteBufData.length-amfDataOffset);
				// Needs a string handler name (type 2) plus at least one argument.
				if (dataList.size() > 1 && dataList.get(0).getType() == 2) {
					String handlerName = dataList.getString(0);
					boolean mergeOnMetadata = stream.isMergeOnMetadata();
					// @setDataFrame always forces merging and marks the metadata as coming from
					// publish. The packet itself reaches players only if keepSetDataFrame is set.
					if (handlerName.equals("@setDataFrame")) {
						addPacket = keepSetDataFrame;
						notifyOnMetadata = true;
						mergeOnMetadata = true;
						dataList.remove(0);
					}
					if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase("onMetaData")) {
						int amf0type = dataList.get(1).getType();
						// Only an object (3) or mixed array (8) argument is handled; any other
						// type leaves the packet as received.
						if (amf0type == 3 || amf0type == 8) {
							AMFDataObj propObj = new AMFDataObj();
							// Starts from the previous metadata and then overlays the new keys.
							// Example: previous {width:640, fps:30} plus new {width:1280} gives
							// {width:1280, fps:30}.
							if (mergeOnMetadata) {
								AMFPacket metadataPkt = metadataPacket.get();
								if (metadataPkt != null) {
									AMFDataList dl = null;
						        	try {
						        		dl = new AMFDataList(metadataPkt.getData());
						        	}
						        	catch(Exception e) {}
									if (dl != null && dl.size() > 1) {
										AMFDataObj propObj2 = null;
										AMFDataMixedArray propArr2 = null;
										int amf0type2 = dl.get(1).getType();
										if (amf0type2 == 8) {
											propArr2 = (AMFDataMixedArray)dl.get(1);
											List keys = propArr2.getKeys();
											Iterator iter = keys.iterator();
											while(iter.hasNext()) {
												String key =  iter.next().toString();
												propObj.put(key, propArr2.get(key));
											}
										}
										else if (amf0type2 == 3) {
											propObj2 = (AMFDataObj)dl.get(1);
											List keys = propObj2.getKeys();
											Iterator iter = keys.iterator();
											while(iter.hasNext()) {
												String key =  iter.next().toString();
												propObj.put(key, propObj2.get(key));
											}
										}
									}
								}
							}
							
							if (amf0type == 3) {
								AMFDataObj propObj2 = (AMFDataObj)dataList.get(1);
								List keys = propObj2.getKeys();
								Iterator iter = keys.iterator();
								while(iter.hasNext()) {
									String key =  iter.next().toString();
									propObj.put(key, propObj2.get(key));
								}
							}
							else if (amf0type == 8) {
								AMFDataMixedArray propArr2 = (AMFDataMixedArray)dataList.get(1);
								List keys = propArr2.getKeys();
								Iterator iter = keys.iterator();
								while(iter.hasNext()) {
									String key =  iter.next().toString();
									propObj.put(key, propArr2.get(key));
								}
							}
							
							AMFDataList sendList = new AMFDataList();
							sendList.add(new AMFDataItem("onMetaData"));
							sendList.add(propObj);
							byte md[] = sendList.serialize();
    						// The merged packet is type 18 with source 0, is passed to the stream
    						// and the runners, and then replaces the stored metadata.
    						AMFPacket o = new AMFPacket(18, 0, md.length);
    						o.addData(md, 0, md.length);
							stream.notifyActionOnMetaData(o);
							newOnMetadata(o, ts, notifyOnMetadata);
							metadataPacket.set(o);
							
							// The outgoing packet's body becomes the merged metadata, and it is
							// kept even when it came from @setDataFrame.
							if(rewriteMetadata) {
								dataPacket.setDataBuffer(md);
								addPacket = true;
							}
						}
					}
				}
				
			}
		}
		catch(Exception e) {
			// Parse failures only warn; the packet is still queued below when addPacket is true.
			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.insert("", 364 / 87) + e.toString());
		}

    	try {
        	if (addPacket)
        	{
		        // Data timecodes get no offset and do not update maxTimecode.
		        long dataDelta = (lastDataTC == -1) ? 0 : (ts - lastDataTC);
		        lastDataTC = ts;
		        
		        packetSeq++;
		        dataPacket.setTimecodes(dataDelta, ts);

		        if (sortPackets) {
		        	packetSorter.addData(dataPacket, System.currentTimeMillis());
		        }
				else {
					dataPacket.setSeq(packetSeq);
					pendingPackets.add(dataPacket);
				}

				newPacket(dataPacket);
	        	// Forced flush, so metadata and other data reach players without waiting for
	        	// flushInterval.
	        	flushIfDue(ts, true);
        	}
        }catch(Exception e) {
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(457 / 92, "") + stream.getContextStr() + FileChunk.getChars(-17 - -5, "") + e.toString());
        }
    	dataPacket = null;
	}
	
	/**
	 * Throws away a half-assembled audio packet, with a warning, before a new one starts.
	 */
	public void startAudioPacket()
	{
    	if (audioPacket != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(41 * 53, "") + stream.getContextStr() + Base64.insert("", 626 / 112));
    		audioPacket = null;
    	}
	}
	
	/**
	 * Audio counterpart of addVideoData, with the codec in the high nibble and audioOffset
	 * applied. There is no marker rule, so every complete audio packet is timed. Only AAC (10) and
	 * id 9 with type byte 0 are recorded as configs.
	 */
	public void addAudioData(byte[] data, int offset, int size, int len, long ts)
	{
		boolean first = false;
		synchronized(licenseLock)
		{
			if(firstPacket)
			{
				first = true;
				firstPacket = false;
			}
		}

		if(first)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int additionalLicenses = 0;
			if (stream.isTranscodeResult()) {
				byte[] lfp11 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				int test1 = 0;
	    		byte[] test2 = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lfp11) + Base64.insert("", 51 * 11)).getBytes();
				test1 = Integer.MAX_VALUE;
				for(int i=0;i<test2.length;i++) {
					test1 += (test1 << 1) + (test1 << 4) + (test1 << 7) + (test1 << 8) + (test1 << 24);
	                test1 = test1 ^ test2[i];
				}
				test1 &= Integer.MAX_VALUE;
				if (test1 == ((MediaStream)stream).getTss())
					additionalLicenses = 8;
			}
			
			license = stream.getStreams().addLicense(stream, additionalLicenses);
            if (license != null && !license.isValid()) {
            	WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 53 - 20), appInstance.getContextStr() + "" + stream.getName()));
            }
		}
		
		if(license != null && !license.isValid())
			return;

    	createAudioPacket(len);
    	if (audioPacket.addData(data, offset, size) != 0)
    		return;
    	
    	try {
    		long ats = ts + audioOffset;

    		int codecId = -1;
	        boolean doAddTimecode = true;
	        boolean isMarker = false;
	        int b1 = 0;
	        int b2 = 0;
	    	
	        if (len >= 1)
	        {
	        	b1 = (audioPacket.getFirstByte()>>4) & 0x0F;
		        codecId = b1;
	        }
	        if (len >= 2)
	        {
	        	b2 = audioPacket.getSecondByte();
	        }
	        
	        if (codecId != -1)
	        {
		        synchronized(audioCodecConfigs)
		        {
		        	this.audioCodecId = codecId;
		        }
	        }
	        
	        if (len >= 2 && codecId != -1)
	        {
		        if (codecId == 10)
		        {
	        		if (b2 == 0x00)
	        		{
	        			isMarker = true;
	        			synchronized(audioCodecConfigs)
	        			{
		        			audioCodecConfigs.put(new Long(ats), audioPacket);
		        			this.lastAudioConfig.set(audioPacket);
		        			this.audioConfigCount = audioCodecConfigs.size();
	        			}
        				notifyCodecInfoAudio(codecId, audioPacket);
	        			firstAudioConfig = false;
	        		}
		        }
		        else if (codecId == 9)
		        {
	        		if (b2 == 0x00)
	        		{
	        			isMarker = true;
	        			synchronized(audioCodecConfigs)
	        			{
		        			audioCodecConfigs.put(new Long(ats), audioPacket);
		        			this.lastAudioConfig.set(audioPacket);
		        			this.audioConfigCount = audioCodecConfigs.size();
	        			}
        				notifyCodecInfoAudio(codecId, audioPacket);
	        			firstAudioConfig = false;
	        		}
		        }
		        else
		        {
		        	AMFPacket lastAudioConfigPacket = this.lastAudioConfig.get();
	        		if (lastAudioConfigPacket != null)
	        		{
	        			synchronized(audioCodecConfigs)
	        			{
	        				audioCodecConfigs.put(new Long(ats), null);
	        				this.lastAudioConfig.set(null);
	        				this.audioConfigCount = audioCodecConfigs.size();
	        			}
	        		}
	        		
	        		if (firstAudioConfig)
	        		{
	        			notifyCodecInfoAudio(codecId, audioPacket);
	        			firstAudioConfig = false;
	        		}
		        }
	        }
	        
	        long audioDelta = (lastAudioTC == -1) ? 0 : (ats - lastAudioTC);
	        if (doAddTimecode)
	        {
	        	packetSeq++;
	        	
	        	lastAudioTC = ats;

	        	// Same rule as for video: a lower timecode replaces the maximum once more than 10
	        	// packets have passed since its last update.
	        	if (packetSeq - maxSeq.get() > 10 || ats > maxTimecode.get())
	        	{
	        		maxTimecode.set(ats);
	        		maxSeq.set(packetSeq);
	        	}
	        	
	        	audioPacket.setTimecodes(audioDelta, ats);
	        	if (debugState != null)
	        	{
		    		long time = System.currentTimeMillis();
		    		if (debugState.audioCount < 30)
		    		{
		    			debugState.audioBaseTime = time;
		    			debugState.audioBaseTimecode = ats;
		    			debugState.audioCount++;
		    		}
		    		else
		    		{
		    			String codecstr = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0x0FF, 2);
		    			String lenstr = StringUtils.intToStr(len, 5);

		    			long diff = (debugState.audioBaseTime + (ats-debugState.audioBaseTimecode)) - time;
		    			String diffstr = Long.toString(diff);
		    			if (diff > 0)
		    				diffstr = " " + diffstr;

		    			String dbg = FileChunk.getChars(-52 - -39, "") + stream.getContextStr() + Base64.insert("", -4 - -17) + codecstr + FileChunk.getChars(5 * 31, "") + lenstr + FileChunk.getChars(-16 - 62, "") + ats + "" + audioDelta + Base64.insert("", 34 - -47) + time + "" + diffstr;
		    			if (debugEnabled)
		    				WMSLoggerFactory.getLogger(null).debug(dbg);
		    			else
		    				WMSLoggerFactory.getLogger(null).info(dbg);
		    		}
	        	}
	        	
	        	if (sortPackets) {
	        		packetSorter.addAudio(audioPacket, System.currentTimeMillis());
	        	}
	        	else{
		        	audioPacket.setSeq(packetSeq);
		        	pendingPackets.add(audioPacket);
	        	}
	        	

	        	newPacket(audioPacket);
	        	// Not forced, like video, so audio is published at the flushInterval pace.
	        	flushIfDue(ats, false);
	        	
	        }
    	}catch(Exception e) {
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1180 / 188, "") + stream.getContextStr() + FileChunk.getChars(678 / 115, "") + e.toString());
    	}
    	audioPacket = null;
	}

	/*
	 * Return number of packets in packet List (may be empty)
	 */
	public int getPacketCount()
	{
		return this.packetList.get().size();
	}

	/*
	 * Return timecode of last packet in list if not empty, otherwise return -1
	 */
	public long getLastPacketTC()
	{
		long tc = -1;

		List list = this.packetList.get();
		int listSize = list.size();
		if (listSize > 0)
		{
			AMFPacket pkt = (AMFPacket) list.get(listSize - 1);
			tc = pkt.getAbsTimecode();
		}

		return tc;
	}

	/*
	 * Return timecode of first packet in list if not empty, otherwise return -1
	 */
	public long getFirstPacketTC()
	{
		long tc = -1;

		List list = this.packetList.get();
		int listSize = list.size();
		if (listSize > 0)
		{
			AMFPacket pkt = (AMFPacket) list.get(0);
			tc = pkt.getAbsTimecode();
		}

		return tc;
	}

	/*
	 * Return last packet
	 */
	public AMFPacket getLastPacket()
	{
		List list = this.packetList.get();
		int listSize = list.size();
		if (listSize > 0)
		{
			return (AMFPacket) list.get(listSize - 1);
		}
		else
			return null;

	}

	/**
	 * Marks the last flush timecodes as sent and returns the current published list; a later flush
	 * swaps in a new list rather than changing this one.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return this.packetList.get();
	}

	/**
	 * Builds the next published list from the old list plus newly released packets, trims it,
	 * swaps it in, records flush timecodes and timing, and kicks the notifier if enabled. Called
	 * only from flushIfDue, under flushLock.
	 */
	private final void doFlush(long ts, boolean flushData, long timeNow)
	{
		// Copy new pending packets to new list
		List newList = new ArrayList();

		// copy the old packets to the new list
		newList.addAll(packetList.get());

		int newCount = 0;
		if (this.sortPackets)
		{
			// Add packets from packet sorter
			List newPackets = this.packetSorter.getPackets(timeNow, this.sortWindow);
			AMFPacket lastKeyframe = null;
			for(AMFPacket pkt : (List<AMFPacket>)newPackets)
			{
				this.outSeq++;
				pkt.setSeq(this.outSeq);

				if (FLVUtils.isVideoKeyFrame(pkt))
					lastKeyframe = pkt;

				newList.add(pkt);

				newCount++;
			}

			// at most update keyframe once!
			if (lastKeyframe != null)
			{
				this.lastKeyFramePacket.set(lastKeyframe);
			}
		}
		else
		{
			// copy the new packets
			newList.addAll(pendingPackets);
			newCount = pendingPackets.size();

			// clear the old list
			pendingPackets.clear();

			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// trim list of packets to the maximum latency
		trim(newList);

		int size2 = newList.size();

		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;

		packetList.set(newList);

		if (threadedNotify)
			kickNotifier();

		// The first flush sets the bases and gives offset 0. Example: base 10000 ms and timecode
		// 0, then now 12050 and max timecode 2000 give 2050 - 2000 = 50. pendingMaxTimecode moves
		// only on non-forced calls.
		long outTimeWorld = 0;
		if (flushRealTimeBase == -1)
		{
			flushRealTimeBase = timeNow;
			flushTimecodeBase = pendingMaxTimecode;
		}
		else
		{
			// offset between elapsed real time and elapsed timecode since the base was set
			long realPlayTime = (timeNow-flushRealTimeBase);
			long tcPlayTime = (pendingMaxTimecode-flushTimecodeBase);
			outTimeWorld = realPlayTime-tcPlayTime;
		}
		this.timecodeOffset = outTimeWorld;
		this.lastFlushTime = timeNow;
		
		if (debugState != null)
		{
			long lastSeq = 0;
			int netSize = newList.size();
			if (newList.size() > 0)
				lastSeq = ((AMFPacket)newList.get(netSize-1)).getSeq();
			long lastFlushDelta = 0;
			if (debugState.lastFlushLogTime >= 0)
				lastFlushDelta = timeNow - debugState.lastFlushLogTime;
			debugState.lastFlushLogTime = timeNow;
			String dbg = FileChunk.getChars(21 * 3, "") + stream.getContextStr() + Base64.insert("", 96 + 50) + threadedNotify + FileChunk.getChars(81 - 35, "") + newCount + Base64.insert("", 26 - -3) + size2 + FileChunk.getChars(115 - 23, "") + outTimeWorld + Base64.insert("", 949 / 221) + timeNow + "" + lastFlushDelta + FileChunk.getChars(-60 - -25, "") + lastSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(dbg);
			else
				WMSLoggerFactory.getLogger(null).info(dbg);
		}
	}

	/**
	 * A forced call flushes at once without moving the timing baselines. Otherwise the flush is
	 * due when the maximum timecode or the wall clock has moved flushInterval past the last due
	 * flush. Example: interval 50, last flush timecode 1000, max 1040, 60 ms of wall time gives a
	 * flush on the clock.
	 */
	private final void flushIfDue(long vts, boolean doFlush)
	{
		boolean isTimeToFlush = doFlush;
		long timeNow = System.currentTimeMillis();
		synchronized(flushLock)
		{
			if (!isTimeToFlush)
			{
				// The pending maximum never falls here, even if vts jumps back.
				pendingMaxTimecode = vts > pendingMaxTimecode ? vts : pendingMaxTimecode;
				lastFlushTimecode = lastFlushTimecode == -1 ? pendingMaxTimecode : lastFlushTimecode;
				nowRealTime = timeNow;
				lastFlushRealTime = lastFlushRealTime == -1 ? nowRealTime : lastFlushRealTime;
				isTimeToFlush = pendingMaxTimecode >= lastFlushTimecode+flushInterval || nowRealTime >= lastFlushRealTime+flushInterval; 
				if(debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(109 + 54, "") + stream.getContextStr() + FileChunk.getChars(-20 - -23, "") + isTimeToFlush + "" + threadedNotify + "" + flushInterval +
						FileChunk.getChars(69 + 8, "") + pendingMaxTimecode + "" + (lastFlushTimecode+flushInterval) + FileChunk.getChars(7 + 4, "") + nowRealTime + "" + (lastFlushRealTime+flushInterval));
				}

				if (isTimeToFlush)
				{
					lastFlushTimecode = pendingMaxTimecode;
					lastFlushRealTime = nowRealTime;
				}
			}
			
			if (isTimeToFlush)
			{
				// flush if it's time
				doFlush(vts, doFlush, timeNow);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFramePacket.get();
	}

	/*
	 * Trim a list of packets to the maximum latency. After three
	 * calls in a row without removals, a stricter pass also limits
	 * the list by the maximum packets per second. Old codec config
	 * entries are pruned as well.
	 */
	public void trim(List<AMFPacket> list)
	{
		boolean removed = false;
		int numRemoved = 0;
		int size = list.size();

		if (size == 0)
			return;

		long lastTC = list.get(size - 1).getAbsTimecode() - this.maxLatency;

		// eat from the front until within range
		while (size > 0 && (list.get(0).getAbsTimecode() < lastTC))
		{
			list.remove(0);
			size--;
			numRemoved++;
			removed = true;
		}

		if (!removed)
			trimStreak++;
		else
		{
			trimStreak = 0;
			trimmed = true;
		}

		if (trimStreak >= 3)
		{
    		// Finds the last packet below the threshold and removes everything up to it, including
    		// in-range packets in front of it.
    		if (size > 0)
    		{
    			// Make a pass to determine how many to remove
    			int index = size - 1;
    			while(index >= 0)
    			{
    				long val = list.get(index).getAbsTimecode();
    				if (val < lastTC)
    					break;
    				index--;
    			}

    			// Erase the packet data
   				for (int i = 0; i <= index; i++)
   				{
		            list.remove(0);
		            numRemoved++;
		            size--;
                }

				// Keeps only the newest maxPacketsPerSecond * maxLatency / 1000 packets; a value
				// of 0 or below turns this cap off.
				if (this.maxPacketsPerSecond > 0)
				{
					int maxPackets = this.maxPacketsPerSecond * this.maxLatency / 1000;
					if (size > maxPackets)
					{
						// Erase the packet data
						int numToRemove = size - maxPackets;
						for (int i = 0; i < numToRemove; i++)
						{
							list.remove(0);
							numRemoved++;
							size--;
						}
					}
				}
				
			    trimStreak = 0;
    		}
		}
		
		// With more than 10 configs, counts the entries older than the first packet still listed
		// and removes all but the newest two of them. Example: 12 entries with 7 older gives 5
		// removed. With fewer than 2 older the count goes negative and nothing is removed.
		if (this.audioConfigCount > 10)
		{
			try
			{
				int numToRemove = 0;
				if(list.size() > 0)
				{
					AMFPacket packet = list.get(0);
					long lastTC2 = packet.getAbsTimecode(); 
						
					synchronized(audioCodecConfigs)
					{
						Iterator iter = this.audioCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							Long curTC2 = (Long) iter.next();
							if (curTC2.longValue() < lastTC2)
								numToRemove += 1;
							else
								break;
						}
		
						numToRemove -= 2;
						for(int i=0;i<numToRemove;i++)
						{
							Long firstKey = this.audioCodecConfigs.firstKey();
							this.audioCodecConfigs.remove(firstKey);
							if (this.audioCodecConfigs.size() <= 0)
								break;
						}
						
						this.audioConfigCount = this.audioCodecConfigs.size();						
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 482 / 156) + e.toString());
			}
		}
		if (this.videoConfigCount > 10)
		{
			try
			{
				int numToRemove = 0;
				if(list.size() > 0)
				{
					AMFPacket packet = list.get(0);
					long lastTC2 = packet.getAbsTimecode(); 
						
					synchronized(videoCodecConfigs)
					{
						Iterator iter = this.videoCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							Long curTC2 = (Long) iter.next();
							if (curTC2.longValue() < lastTC2)
								numToRemove += 1;
							else
								break;
						}
		
						numToRemove -= 2;
						for(int i=0;i<numToRemove;i++)
						{
							Long firstKey = this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(firstKey);
							if (this.videoCodecConfigs.size() <= 0)
								break;
						}
						
						this.videoConfigCount = this.videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 111 + 46) + e.toString());
			}
		}
	}

	/**
	 * Does nothing; the real trimming happens in trim(List) on every flush.
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/*
	 * Set latency tolerance in milliseconds
	 */
	public void setMaximumLiveLatency(int maximumLatency)
	{
		maxLatency = maximumLatency;
	}

	/**
	 * @return the src
	 */
	public int getSrc()
	{
		return src;
	}

	/**
	 * @param src
	 *            the src to set
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Shuts down only the transcoder runner.
	 */
	public void shutdown()
	{
		if (transcoderRunner != null)
		{
			transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Closes the transcoder and DVR runners, forces a final flush, then clears buffers, configs
	 * and timing state. Unlike resetTimecodes it also resets packetSeq and outSeq; the runner
	 * pending flags stay cleared.
	 */
	public void close()
	{
		if (transcoderRunner != null)
		{
			transcoderRunner.close();
		}
		
		if (dvrRunner != null)
			dvrRunner.close();
		
		flushIfDue(0, true);

		packetList.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfig.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfig.set(null);

		pendingKeyFrame = null;
		pendingPackets.clear();

		packetSeq = 0;
		outSeq = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		skipVideoTimecode = false;
		videoNaluSeen = false;
		flushTimecodeBase = -1;
		flushRealTimeBase = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		pendingMaxTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxSeq.set(-1);
		trimStreak = 0;
		trimmed = false;
		
		if (debugState != null)
			debugState = new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	public void updateLoggingValues()
	{
		// Uses the largest last timecode of the three types, raised to 0 when none has arrived.
		// Example: -1, 3000 and 2500 give 3000. The global value is set only if it is not already
		// set.
		long logValue = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		if (logValue < 0)
			logValue = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(839 / 145, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(127 + 93, ""), new Long(logValue));
	}
	
	// Return latest audio timecode supplied to live receiver
	public long getLastReceivedAudioTC()
	{
		return this.lastAudioTC;
	}

	// Return latest video timecode supplied to live receiver
	public long getLastReceivedVideoTC()
	{
		return this.lastVideoTC;
	}

	// Return latest data timecode supplied to live receiver
	public long getLastReceivedDataTC()
	{
		return this.lastDataTC;
	}

	// Return last audio flush timecode handed out by getPlayPackets().
	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}

	// Return last video flush timecode handed out by getPlayPackets().
	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}

	/**
	 * Data counterpart of the sent timecodes above.
	 */
	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}

	// Return last audio timecode used when flush operation performed.
	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}

	// Return last video timecode used when flush operation performed.
	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}

	// Return last data timecode used when flush operation performed.
	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}

    /**
     * Pending maximum timecode at the last non-forced flush that was due.
     */
    public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

    /**
     * Wall-clock time of that same non-forced flush.
     */
    public long getLastFlushRTTimecode()
	{
		return lastFlushRealTime;
	}

    /**
     * Wall-clock time of the last doFlush, forced ones included.
     */
    public long getLastFlushTime()
    {
        return lastFlushTime;
    }
    
	/**
	 * Returns the config in effect at ts: the exact key, else the nearest earlier key, else the
	 * earliest entry. Example: keys 1000 and 5000 give 1000 for ts 3000 and for ts 500. The result
	 * is null for an empty map or a null entry.
	 */
	public AMFPacket getAudioCodecConfigPacket(long ts)
	{
		AMFPacket packet = null;
		Long actualTS = new Long(ts);
		synchronized(this.audioCodecConfigs)
		{
			if (this.audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tail = this.audioCodecConfigs.tailMap(actualTS);
				if (tail.size() > 0 && tail.firstKey().longValue() == ts)
					packet = tail.get(tail.firstKey());
				else
				{
					SortedMap<Long, AMFPacket> head = this.audioCodecConfigs.headMap(actualTS);
					if (head.size() > 0)
						packet = head.get(head.lastKey());
					else
						packet = this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
				}
			}
		}
		
		return packet;
	}
	
	/**
	 * A config at an existing timecode replaces the earlier one, and the count tracks the map
	 * size.
	 */
	public void addAudioCodecConfigPacket(long ts, AMFPacket packet)
	{
		synchronized(this.audioCodecConfigs)
		{
	   		this.audioCodecConfigs.put(new Long(ts), packet);
	   		this.lastAudioConfig.set(packet);
   			this.audioConfigCount = this.audioCodecConfigs.size();
		}
	}
	
	/**
	 * Falls back to 4 when there is no config, a null entry, a config of 5 bytes or fewer, or a
	 * failed decode.
	 */
	public int getNALUnitSizeLength(long vts)
	{
		int nalLen = 4;
		AMFPacket codecConfigPacket = this.getVideoCodecConfigPacket(vts);
		if (codecConfigPacket != null)
		{
			byte[] codecConfigData = codecConfigPacket.getData();
			int codecConfigPos = 5;
			int codecConfigLen = codecConfigPacket.getSize();
			if (codecConfigData != null && codecConfigLen > codecConfigPos)
			{
				H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfigData, codecConfigPos);
				if (configInfo != null)
					nalLen = configInfo.nalUnitLen;
			}
		}
		return nalLen;
	}

	/**
	 * Same lookup as getAudioCodecConfigPacket, for video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long ts)
	{
		AMFPacket packet = null;
		Long actualTS = new Long(ts);
		synchronized(this.videoCodecConfigs)
		{
			if (this.videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tail = this.videoCodecConfigs.tailMap(actualTS);
				if (tail.size() > 0 && tail.firstKey().longValue() == ts)
					packet = tail.get(tail.firstKey());
				else
				{
					SortedMap<Long, AMFPacket> head = this.videoCodecConfigs.headMap(actualTS);
					if (head.size() > 0)
						packet = head.get(head.lastKey());
					else
						packet = this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
				}
			}
		}
		
		return packet;
	}
	
	public void addVideoCodecConfigPacket(long ts, AMFPacket packet)
	{
		synchronized(this.videoCodecConfigs)
		{
	   		this.videoCodecConfigs.put(new Long(ts), packet);
	   		this.lastVideoConfig.set(packet);
   			this.videoConfigCount = this.videoCodecConfigs.size();
		}
	}
	
	/**
	 * Gives a starting player the merged metadata first, when any exists.
	 */
	public void onStreamStart(List targetQueue, long sendTime)
	{
		AMFPacket metadataPkt = metadataPacket.get();
		if (metadataPkt != null)
			targetQueue.add(metadataPkt);
	}

	/**
	 * Forces a flush only when packets are pending or sorting is on, since the sorter can hold
	 * packets that pendingPackets does not show.
	 */
	public void flush()
    {
    	if(sortPackets || pendingPackets.size()>0)
    		flushIfDue(0, true);
    }
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String lsp)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), lsp, false);
	}

	public int getVideoCodecId()
	{
		synchronized(this.videoCodecConfigs)
		{
			return this.videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(this.audioCodecConfigs)
		{
			return this.audioCodecId;
		}
	}
	
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(this.videoCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Ready unless an enabled track has no codec id yet, or is AAC or H.264 with an empty config
	 * map. Example: audio id 2 is ready without a config; id 10 with no entries is not. A null
	 * entry counts as an entry.
	 */
	public boolean isPublishStreamReady(boolean isAudioEnabled, boolean isVideoEnabled)
	{
		boolean isReady = true;
		
		if (isAudioEnabled)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10)
				{
					int numAudioCodecConfigs = 0;
					synchronized(this.audioCodecConfigs)
					{
						numAudioCodecConfigs = this.audioCodecConfigs.size();
					}
					if (numAudioCodecConfigs <= 0)
						isReady = false;
				}
			}
			else
				isReady = false;
		}

		if (isVideoEnabled)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7)
				{
					int numVideoCodecConfigs = 0;
					synchronized(this.videoCodecConfigs)
					{
						numVideoCodecConfigs = this.videoCodecConfigs.size();
					}
					if (numVideoCodecConfigs <= 0)
						isReady = false;
				}
			}
			else
				isReady = false;
		}
		
		return isReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}
	
	/**
	 * A value of 0 or below turns off the packet cap in trim's strict pass.
	 */
	public void setMaximumPacketsPerSecond(int maxPPS)
	{
		maxPacketsPerSecond = maxPPS;
	}
}
