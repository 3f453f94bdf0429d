/*
 * Pairs a timestamp with a byte array; the array reference is stored as given.
 */
package com.alvito.vplus.data;

public class VideoFrame
{
	public final long timestamp;
	public final byte[] data;
	
	public VideoFrame(long timestamp, byte[] data) 
    {
		super();
		this.timestamp = timestamp;
		this.data = data;
	}

}
