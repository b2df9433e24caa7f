/*
 * Stand-in for OpenCV's Android Utils, which needs OpenCV's Android native part: copies pixels
 * between android.graphics.Bitmap and org.opencv.core.Mat in Java.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/** Fills mat with the bitmap as a CV_8UC4 RGBA image of the same size. */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int width = bmp.getWidth(), height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int n = 0; n < pixels.length; n++) {
			rgba[4 * n] = (byte) Color.red(pixels[n]);
			rgba[4 * n + 1] = (byte) Color.green(pixels[n]);
			rgba[4 * n + 2] = (byte) Color.blue(pixels[n]);
			rgba[4 * n + 3] = (byte) Color.alpha(pixels[n]);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into it. */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int width = mat.cols(), height = mat.rows(), channels = mat.channels();
		byte[] data = new byte[width * height * channels];
		mat.get(0, 0, data);
		int[] pixels = new int[width * height];
		for (int n = 0; n < pixels.length; n++) {
			int r = data[n * channels] & 0xff;
			int g = channels == 1 ? r : data[n * channels + 1] & 0xff;
			int b = channels == 1 ? r : data[n * channels + 2] & 0xff;
			int a = channels == 4 ? data[n * channels + 3] & 0xff : 255;
			pixels[n] = Color.argb(a, r, g, b);
		}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
