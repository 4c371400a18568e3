/*
 * Holds the fields of an AAC configuration as package-visible ints that code in this package sets,
 * read through getters; each is 0 until it is set.
 */
package com.lanteza.wms.media.aac;

/*
 * What an AAC AudioSpecificConfig says.
 */
public class AACFrame
{
	int profileObjectType = 0;
	int sampleCount = 0;
	int channels = 0;
	int sampleRate = 0;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
}
