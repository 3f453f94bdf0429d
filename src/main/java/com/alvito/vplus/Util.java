/*
 * Answers which cameras the device has and rearranges NV21 preview frames in memory: two quarter
 * turns that swap width and height, and a half turn that keeps them. Each transform allocates a
 * new width*height*3/2 array, moves the luma plane byte by byte, then moves the V/U plane two
 * bytes at a time so every pair stays together and in V-then-U order.
 */
package com.alvito.vplus;

import android.hardware.Camera;

/**
 * The device's cameras, and turning NV21 preview frames (width x height luma, then interleaved V/U
 * pairs at half resolution) to the orientation a stream was started in.
 */
public class Util
{
	public static boolean hasCamera(int cameraID)
	{
		// Valid ids run from 0 to getNumberOfCameras() - 1, so with no camera every id gives
		// false.
		return cameraID >= 0 && cameraID < Camera.getNumberOfCameras();
	}

	/**
	 * One name per camera; the index of a name is its camera id.
	 */
	public static String[] getCameras()
	{
		String[] cameras = new String[Camera.getNumberOfCameras()];
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameras.length; i++)
		{
			Camera.getCameraInfo(i, info);
			// Any camera not facing front is named Back.
			cameras[i] = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front" : "Back") + " Camera";
		}
		return cameras;
	}

	/**
	 * Turns the frame a quarter clockwise; the result is height x width.
	 */
	public static byte[] rotateYUV420Degree90(byte[] data, int width, int height)
	{
		// Each source column, read bottom to top, becomes one output row; in the 4x2 frame column
		// 0 gives 4 then 0.
		byte[] out = new byte[width * height * 3 / 2];
		int i = 0;
		for (int x = 0; x < width; x++)
			for (int y = height - 1; y >= 0; y--)
				out[i++] = data[y * width + x];
		// There are height/2 chroma rows and each pair spans two columns, so x steps by 2.
		for (int x = 0; x < width; x += 2)
			for (int y = height / 2 - 1; y >= 0; y--)
			{
				out[i++] = data[width * height + y * width + x];
				out[i++] = data[width * height + y * width + x + 1];
			}
		return out;
	}

	/**
	 * Turns the frame a quarter anticlockwise; the result is height x width.
	 */
	public static byte[] rotateYUV420Degree270(byte[] data, int width, int height)
	{
		byte[] out = new byte[width * height * 3 / 2];
		int i = 0;
		// Columns are taken from the right, each read top to bottom: the 4x2 frame's first output
		// row is 3, 7.
		for (int x = width - 1; x >= 0; x--)
			for (int y = 0; y < height; y++)
				out[i++] = data[y * width + x];
		// Starting at width - 2 keeps x + 1 inside the row.
		for (int x = width - 2; x >= 0; x -= 2)
			for (int y = 0; y < height / 2; y++)
			{
				out[i++] = data[width * height + y * width + x];
				out[i++] = data[width * height + y * width + x + 1];
			}
		return out;
	}

	/**
	 * Turns the frame upside down (180 degrees); the size stays width x height.
	 */
	public static byte[] flipYUV420(byte[] data, int width, int height)
	{
		int lumaSize = width * height;
		byte[] out = new byte[lumaSize * 3 / 2];
		for (int i = 0; i < lumaSize; i++)
			out[i] = data[lumaSize - 1 - i];
		for (int i = lumaSize; i < out.length; i += 2)
		{
			// Pair k from the chroma start takes pair k from the end: with lumaSize 8 and length
			// 12, i = 8 reads source 10.
			int source = out.length - 2 - (i - lumaSize);
			out[i] = data[source];
			out[i + 1] = data[source + 1];
		}
		return out;
	}
}
