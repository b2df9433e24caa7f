/*
 * Stand-in for OpenCV's Android loader, which cannot run on this host: initDebug() loads the
 * native OpenCV library that the org.openpnp:opencv package ships for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
}
