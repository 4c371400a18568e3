/*
 * Lists what other code needs from an application: its streams, vhost, name and storage directory,
 * the transcoder, packetizer and DVR controls, lookup of play streams by name, its RTP sessions
 * and a notice when a live transcoder is destroyed; ApplicationInstance implements it.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplicationInstance
{
	public MediaStreamMap getStreams();
	public IVHost getVHost();
	public String getContextStr();
	public String getStreamStorageDir();
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();
	/**
	 * Raw List; ApplicationInstance fills it with IMediaStream objects.
	 */
	public List getPlayStreamsByName(String streamName);
	public List getRTPSessions();
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
}
