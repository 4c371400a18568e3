/*
 * Read-only view of a stream's timecodes: the offset, the last received, sent and flushed timecode
 * for audio, video and data each, and the first packet, last packet and last flush values.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastPacketTC();
	public long getFirstPacketTC();
}
