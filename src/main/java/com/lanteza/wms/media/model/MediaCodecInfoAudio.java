/*
 * A mutable holder of an audio stream's codec settings, filled through setters by a parser such as
 * the WebM track reader; no field is checked or derived from another, and each reads 0 or null
 * until set.
 */
package com.lanteza.wms.media.model;

/*
 * What a stream's audio codec configuration says, for stream listeners.
 */
public class MediaCodecInfoAudio
{
	/**
	 * WebMUtils stores 9 here for a WebM audio track.
	 */
	private int codecId = 0;
	private int audioObjectType = 0;
	private int audioSamplesPerFrame = 0;
	private int audioChannels = 0;
	private int audioSampleFrequency = 0;
	/**
	 * Kept and returned as the same array reference, so the caller and this holder share its
	 * contents.
	 */
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
}
