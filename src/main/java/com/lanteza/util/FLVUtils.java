/*
 * Classifies FLV audio and video packets from the first two bytes of their body.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// Type 9 is the video tag type, and frame type 1 in the high nibble marks a keyframe.
		return packet.getType() == 9 && packet.getSize() > 0 && getFrameType(packet.getFirstByte()) == 1;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getFirstByte() & 0x0F;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return (packet.getFirstByte() >> 4) & 0x0F;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// Needs two bytes: codec 10 (AAC) with packet type 0 is a sequence header, as codec 7
		// (AVC) with 0 is for video below.
		return packet.getSize() > 1 && getAudioCodec(packet) == 10 && packet.getSecondByte() == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getSize() > 1 && getVideoCodec(packet) == 7 && packet.getSecondByte() == 0;
	}
}
