/*
 * Static bridge to the native videogesture library, which is loaded when the class initializes:
 * the caller inits it with a data file path and frame size, passes each camera frame to recognize
 * for a gesture code, and releases it afterwards.
 */
package cn.welrirel.swdc.android.sandbox.videogesture;

public class Engine {
	/**
	 * These are the codes compared against the result of recognize; the activity ignores
	 * GESTURE_NOTHING.
	 */
	public final static int GESTURE_NOTHING = 0;
	public final static int GESTURE_UP = 1;
	public final static int GESTURE_DOWN = 2;
	public final static int GESTURE_LEFT = 3;
	public final static int GESTURE_RIGHT = 4;
	public final static int GESTURE_CW = 5;
	public final static int GESTURE_CCW = 6;
	public final static int GESTURE_S = 7;
	public final static int GESTURE_Z = 8;
	
	static {
		System.loadLibrary("videogesture");
	}
	public static boolean init(String datafn, int width, int height) {
		return native_init(datafn, width, height);
	}
	public static boolean release() {
		return native_release();
	}
	public static int recognize(byte[] data) {
		return native_recognize(data);
	}
	
	private static native boolean native_init(String datafn, int width, int height);
	private static native boolean native_release();
	private static native int native_recognize(byte[] data);
}
