/*
 * Starts the VideoGesture activity under Robolectric as a phone would, after writing the
 * settings.ini it reads and stubbing the media player and the accelerometer. start, layout and
 * holder are shared with VideoGestureTest. launch is a manual entry point that prints the log, the
 * last toast and what the player is doing. The device setup in start must happen before the
 * activity's onCreate, which runs in controller.create().
 */
package cn.welrirel.swdc.android.sandbox.videogesture;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts VideoGesture as a phone would, with the settings.ini that -Dini names:
 * mvn -q test -Dtest=Launch -Dini=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Sends android.util.Log output from the activity to the console, so a manual run shows
		// it.
		ShadowLog.stream = System.out;
		// The ini system property must name a readable file. Without it, Paths.get receives null
		// and the test fails before the activity is built.
		VideoGesture activity = start(Environment.MEDIA_MOUNTED,
				new String(Files.readAllBytes(Paths.get(System.getProperty("ini")))));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		if (!activity.isFinishing()) {
			// These are the activity's private fields, read by name, so renaming them in
			// VideoGesture breaks this test and VideoGestureTest.
			MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
			File[] list = ReflectionHelpers.getField(activity, "mPlayList");
			// mCurTrack indexes mPlayList. For example, 1 prints the second file of the activity's
			// own list.
			System.out.println((player.isPlaying() ? "playing: " : "not playing: ")
					+ list[ReflectionHelpers.<Integer>getField(activity, "mCurTrack")]);
		}
	}

	/**
	 * Does the device's part: external storage in the given state holding settings.ini (none when
	 * null), every file playable, an accelerometer; then starts the activity and creates and sizes
	 * its preview surface.
	 */
	static VideoGesture start(String storage, String ini) throws Exception {
		ShadowEnvironment.setExternalStorageState(storage);
		File file = new File(Environment.getExternalStorageDirectory(), "settings.ini");
		// The storage directory persists between starts in the same test, so the old file is
		// removed. This way a null ini really means that no settings file exists.
		file.delete();
		if (ini != null) {
			Files.write(file.toPath(), ini.getBytes());
		}
		// Every data source gets media info with a 600000 ms duration and no preparation delay, so
		// the player can prepare and play any file, including empty ones.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ActivityController<VideoGesture> controller = Robolectric.buildActivity(VideoGesture.class);
		VideoGesture activity = controller.get();
		// The sensor must be registered before create(), so the activity can find an accelerometer
		// when it sets up.
		shadowOf(activity.getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// as on a phone, an activity that finishes in onCreate goes no further
		controller.create();
		if (!activity.isFinishing()) {
			// The fake surface holder never calls its callbacks by itself, so the steps below
			// stand in for the system. They only run for an activity that is still alive.
			controller.start().postCreate(null).resume().visible();
			ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				// A 320x240 surface matches the frame size that VideoGestureTest.draw feeds to the
				// preview callback. The format argument of 0 is unused by the tests.
				callback.surfaceChanged(holder, 0, 320, 240);
			}
		}
		return activity;
	}

	/** The activity's own layout: the preview, then the image. */
	static FrameLayout layout(VideoGesture activity) {
		// The first child of the content frame is the layout that the activity set as its content
		// view.
		return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static ShadowSurfaceView.FakeSurfaceHolder holder(VideoGesture activity) {
		// Child 0 of that layout is the preview SurfaceView. Its shadow's fake holder is the one
		// whose callbacks start and stop the preview.
		return shadowOf((SurfaceView) layout(activity).getChildAt(0)).getFakeSurfaceHolder();
	}
}
