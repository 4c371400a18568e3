package com.lanteza.wms.media.webm;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class WebMUtils
{
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int len) { throw new UnsupportedOperationException("issue 4"); }
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int len) { throw new UnsupportedOperationException("issue 4"); }
}
