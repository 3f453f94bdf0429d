/*
 * Plain holder with public mutable fields and no constructor, so ints start at 0 and strings at
 * null.
 */
package com.alvito.vplus.data;

public class Profile
{
	public String name;
	public int server_type;
	public boolean audio_enabled;
	public String server_address;
	public String codecName;
	public int audio_quality;
	public int video_quality;
	public int video_frames;
	public int video_width;
	public int video_height;
	public int cameraID;
}
