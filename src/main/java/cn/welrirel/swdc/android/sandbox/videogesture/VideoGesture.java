/*
 * A music player driven by camera gestures and shakes. onCreate reads key=value settings from
 * settings.ini at the external storage root, lists the playlist directory and builds a camera
 * preview with an image overlay. When the surface appears, the camera opens, Engine is initialized
 * at 320x240 and playback starts; each preview frame goes to Engine.recognize, and its code maps
 * to pause, skip, volume or first track, with a one second cooldown. An accelerometer listener,
 * registered only between onResume and onPause, also skips tracks, and surface destruction tears
 * down camera, Engine and player.
 */
package cn.welrirel.swdc.android.sandbox.videogesture;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Scanner;

public class VideoGesture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {

	public static final String TAG = "Shake Music";

	private FrameLayout mLayout;
	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	private ImageView mImage;

	private Camera mCamera;

	private static final String SETTING_FILENAME = "settings.ini";
	private static final String DATA_KEY = "data-file";
	private static final String PLAYLIST_KEY = "playlist-dir";

	private String mDataFilePath;
	private String mPlayListPath;

	/**
	 * Non-empty once onCreate passes its check; mCurTrack indexes it and is always kept in [0,
	 * length) by modular steps or reset to 0.
	 */
	private File[] mPlayList;
	private int mCurTrack;
	/**
	 * Counts failed starts in the current chain of start calls, bounding retries to one pass over
	 * the list.
	 */
	private int mSkipped;
	private float mCurVolume = 1.0f;
	private MediaPlayer mPlayer;

	private SensorManager mManager;
	private Sensor mSensor;
	private SensorEventListener mListener;

	/**
	 * Time of the last gesture acted on; it starts at 0, so the first gesture is never held back
	 * by sCoolDown.
	 */
	private long mLastTime;
	private static float sX = 0, sY = 0, sZ = 0;
	private final static long sCoolDown = 1000;

	/**
	 * Frames left before the overlay returns to i1; it is set to 6 after each acted gesture and
	 * decremented every frame.
	 */
	static int count = 0;

	private HashMap<String, String> mSettings = new HashMap<String, String>();

	/**
	 * finish only schedules the close, so callers keep running and must test isFinishing
	 * themselves, as onCreate does.
	 */
	private void error(String msg, boolean exit) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		if (exit) {
			finish();
		}
	}

	private void checkStorage() {
		String state = Environment.getExternalStorageState();

		// Read-only media is accepted because settings and tracks are only read.
		if ((!Environment.MEDIA_MOUNTED.equals(state))
				&& (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
			error("external storage not mounted", true);
		}
	}

	private void readSettings() {
		String fn = String.format("%s/%s", Environment
				.getExternalStorageDirectory(), SETTING_FILENAME);

		try {
			Scanner scanner = new Scanner(new BufferedInputStream(
					new FileInputStream(fn)));

			while (scanner.hasNextLine()) {
				// "data-file = /sdcard/g.dat" gives key "data-file" and value "/sdcard/g.dat"; a
				// value holding another "=", or an empty one like "a=", yields a length other than
				// 2 and is dropped; a repeated key keeps its last value.
				String[] tmp = scanner.nextLine().split("=");
				if (tmp.length == 2) {
					mSettings.put(tmp[0].trim(), tmp[1].trim());
				}
			}

			scanner.close();

			mDataFilePath = mSettings.get(DATA_KEY);
			mPlayListPath = mSettings.get(PLAYLIST_KEY);
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			error("setting file not found", true);
		}

		// Also reached after a missing file, where both paths are still null, so a second toast
		// follows the first.
		if (mDataFilePath == null || mPlayListPath == null) {
			error("setting values missing", true);
		}

		Log.d(TAG, "data file: " + mDataFilePath);
		Log.d(TAG, "play list: " + mPlayListPath);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkStorage();

		readSettings();

		// checkStorage or readSettings may have called finish; returning keeps a null playlist
		// path away from new File.
		if (isFinishing()) {
			return;
		}

		mPlayList = new File(mPlayListPath).listFiles();

		if (mPlayList == null || mPlayList.length == 0) {
			error("play list dir not found or empty", true);
			return;
		}

		Log.d(TAG, "list size: " + mPlayList.length);

		mLayout = new FrameLayout(this);
		mLayout.setBackgroundColor(Color.WHITE);

		mPreview = new SurfaceView(this);
		mLayout.addView(mPreview);

		mImage = new ImageView(this);
		mLayout.addView(mImage);

		setContentView(mLayout);

		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Older Android versions require push buffers for a camera preview surface.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mPlayer = new MediaPlayer();

		mManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent e) {
				float x = e.values[0];
				float y = e.values[1];
				float z = e.values[2];

				VideoGesture.this.setTitle("x=" + (int) x + ",y=" + (int) y
						+ ",z=" + (int) z);
				// a sharp change on the y axis skips to the next track
				if (sY - y > 2.0f || sY - y < -2.0f) {
					mImage.setImageResource(R.drawable.i5);
					nextTrack();
				}
				sY = y;

			}

		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		// the first reading after resuming only sets sY
		sY = Float.NaN;
		mManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mManager.unregisterListener(mListener);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		mCamera = Camera.open();
		// 320x240 matches the preview size set in surfaceChanged, so recognize gets frames of that
		// size once surfaceChanged starts the preview.
		Engine.init(mDataFilePath, 320, 240);
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
		} catch (IOException exception) {
			// With the camera nulled, surfaceChanged returns early and no frames reach Engine,
			// though music still starts below.
			mCamera.release();
			mCamera = null;
		}

		start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The frame callback is cleared before Engine.release so recognize is not called on a
			// released engine.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		Engine.release();

		// stop resets the player, so a recreated surface restarts the current track from its
		// beginning.
		stop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera == null) {
			return;
		}

		Camera.Parameters param = mCamera.getParameters();
		param.setPreviewFrameRate(30);
		param.setPreviewSize(320, 240);

		mCamera.setParameters(param);

		param.getPreviewSize();

		mCamera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// Camera callbacks arrive on the thread that called Camera.open, here the UI thread, so
		// views and the player are used directly.
		int res = Engine.recognize(data);

		// Post-decrement: after count = 6, the old values 6 down to 0 fail the test, so the eighth
		// frame after the gesture restores i1.
		if (count-- < 0) {
			mImage.setImageResource(R.drawable.i1);
		}

		if (res == Engine.GESTURE_NOTHING) {
			return;
		}

		// Only acted gestures update mLastTime: after one at 1000 ms, a code at 1800 is dropped
		// and one at 2100 acts.
		if (System.currentTimeMillis() - mLastTime < sCoolDown) {
			return;
		}

		mLastTime = System.currentTimeMillis();

		switch (res) {
			case Engine.GESTURE_UP:
			case Engine.GESTURE_DOWN:
				Log.d(TAG, "up & down");
				pause();
				count = 6;
				break;
			case Engine.GESTURE_LEFT:
			case Engine.GESTURE_RIGHT:
				Log.d(TAG, "left & right");
				nextTrack();
				count = 6;
				break;
			case Engine.GESTURE_CW:
				Log.d(TAG, "clockwise");
				volumeUp();
				count = 6;
				break;
			case Engine.GESTURE_CCW:
				Log.d(TAG, "counter clockwise");
				volumeDown();
				count = 6;
				break;
			case Engine.GESTURE_S:
				Log.d(TAG, "S");
				firstTrack();
				count = 6;
				break;
			case Engine.GESTURE_Z:
				Log.d(TAG, "Z");
				count = 6;
				break;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch asks an open camera to refocus; the event is always consumed.
		if (mCamera != null) {
			mCamera.autoFocus(this);
		}
		return true;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}

	private void prevTrack() {
		if (mPlayer.isPlaying()) {
			// Adding length keeps the operand non-negative: with 5 files, index 0 goes to 4. Like
			// the other track moves, this does nothing unless playing.
			mCurTrack = (mCurTrack - 1 + mPlayList.length) % mPlayList.length;
			mPlayer.stop();
			start();
		}
	}

	private void nextTrack() {
		if (mPlayer.isPlaying()) {
			mCurTrack = (mCurTrack + 1) % mPlayList.length;
			mPlayer.stop();
			start();
		}
	}

	private void firstTrack() {
		if (mPlayer.isPlaying()) {
			mCurTrack = 0;
			mPlayer.stop();
			start();
		}
	}

	private void volumeUp() {
		// Steps of 0.3 clamped to [0, 1], from the player's full volume 1.0.
		mCurVolume = (float) Math.min(mCurVolume + 0.3, 1.0);
		mPlayer.setVolume(mCurVolume, mCurVolume);
	}

	private void volumeDown() {
		// From full volume: 1.0, 0.7, 0.4, 0.1, then 0.0 after clamping.
		mCurVolume = (float) Math.max(0.0, mCurVolume - 0.3);
		mPlayer.setVolume(mCurVolume, mCurVolume);
	}

	private void pause() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
	}

	private void startStop() {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		} else {
			start();
		}
	}

	private void start() {
		try {
			// Reset to idle so setDataSource is accepted in any state. A file that fails is
			// logged and skipped; each file is tried once, and when none plays nothing does.
			mPlayer.reset();
			mPlayer.setDataSource(mPlayList[mCurTrack].getAbsolutePath());
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With 3 files all failing from index 0, mSkipped becomes 1 and 2 while moving to 1 and 2,
		// then 3 ends the chain; if index 1 plays, mCurTrack stays 1.
		if (!mPlayer.isPlaying() && ++mSkipped < mPlayList.length) {
			mCurTrack = (mCurTrack + 1) % mPlayList.length;
			start();
		}
		// This runs in each nested call as it returns, so the next start begins a fresh count.
		mSkipped = 0;
	}

	private void stop() {
		// reset returns the player to idle so that start can set a new data source later.
		mPlayer.stop();
		mPlayer.reset();
	}
}
