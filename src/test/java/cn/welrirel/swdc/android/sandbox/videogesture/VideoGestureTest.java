/*
 * Checks VideoGesture's behaviour end to end: settings parsing and error toasts, playback of a
 * temporary three-file playlist, shake skipping, tap focus, surface teardown and camera gestures.
 * Gestures are drawn as a bright spot moving across fake preview frames. Every test first calls
 * start, which runs Launch.start and then takes the activity's camera and player by reflection.
 * Only after that can the draw, shake and assertPlaying helpers be used.
 */
package cn.welrirel.swdc.android.sandbox.videogesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.Util;

@RunWith(RobolectricTestRunner.class)
public class VideoGestureTest {
	/**
	 * Each array lists the x,y points of a stroke in 320x240 frame pixels, with y growing
	 * downward. UP therefore goes from (100,200) to (100,40). CW and CCW trace a closed square,
	 * while S and Z are polylines.
	 */
	private static final int[] UP = { 100, 200, 100, 40 }, DOWN = { 100, 40, 100, 200 },
			LEFT = { 200, 100, 40, 100 }, RIGHT = { 40, 100, 200, 100 },
			CW = { 40, 40, 200, 40, 200, 200, 40, 200, 40, 40 },
			CCW = { 200, 40, 40, 40, 40, 200, 200, 200, 200, 40 },
			S = { 200, 20, 40, 20, 40, 110, 200, 110, 200, 200, 40, 200 },
			Z = { 40, 20, 200, 20, 120, 200, 280, 200 };

	private File mDir;
	private File[] mList;
	private String mIni;
	private VideoGesture mActivity;
	private Camera mCamera;
	private MediaPlayer mPlayer;

	@Before
	public void setUp() throws Exception {
		// the activity's static count outlives each test
		VideoGesture.count = 0;
		// A new temporary directory holding three empty tracks is used for each test. mList keeps
		// the order that listFiles returns, and assertPlaying indexes into it.
		mDir = Files.createTempDirectory("playlist").toFile();
		for (int i = 0; i < 3; i++) {
			new File(mDir, "track" + i + ".mp3").createNewFile();
		}
		mList = mDir.listFiles();
		// The gesture data path is relative to the working directory, so the tests must run from
		// the project root.
		mIni = "data-file = " + new File("stubs/gestures.txt").getAbsolutePath() + "\nplaylist-dir = " + mDir + "\n";
	}

	private void start() throws Exception {
		start(Environment.MEDIA_MOUNTED, mIni);
	}

	private void start(String storage, String ini) throws Exception {
		mActivity = Launch.start(storage, ini);
		mCamera = ReflectionHelpers.getField(mActivity, "mCamera");
		mPlayer = ReflectionHelpers.getField(mActivity, "mPlayer");
	}

	private int image() {
		// Child 1 of the layout is the ImageView. The shadow reports which drawable resource its
		// image was created from.
		return shadowOf(((ImageView) Launch.layout(mActivity).getChildAt(1)).getDrawable()).getCreatedFromResId();
	}

	private void assertPlaying(int track) {
		assertTrue(mPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(mList[track].getAbsolutePath()), shadowOf(mPlayer).getDataSource());
	}

	/** Moves a bright spot through the points of dark 320x240 frames, then shows a dark frame. */
	private void draw(int... points) {
		// The loop runs once more than there are points. On the last pass i equals points.length,
		// so no pixel is lit and the frame stays dark.
		for (int i = 0; i <= points.length; i += 2) {
			// 320*240*3/2 = 115200 bytes, the size of a 320x240 NV21 frame. Only the 76800-byte
			// luma plane at the front is ever filled.
			byte[] frame = new byte[320 * 240 * 3 / 2];
			for (int y = 0; i < points.length && y < 8; y++) {
				// Lights an 8x8 block with its top-left corner at the point. For (100,200), row 0
				// starts at 200*320+100 = 64100.
				int from = (points[i + 1] + y) * 320 + points[i];
				Arrays.fill(frame, from, from + 8, (byte) 255);
			}
			shadowOf(mCamera).invokePreviewCallback(frame);
		}
	}

	private void shake(float y) {
		SensorManager manager = mActivity.getSystemService(SensorManager.class);
		// x and z stay fixed at 1 and 9, so only y varies between readings.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 1, y, 9 }).build());
	}

	@Test
	public void launchPreviewsAndPlaysTheFirstFile() throws Exception {
		start();
		assertTrue(shadowOf(mCamera).isPreviewing());
		assertEquals(320, mCamera.getParameters().getPreviewSize().width);
		assertEquals(240, mCamera.getParameters().getPreviewSize().height);
		assertPlaying(0);
	}

	@Test
	public void settingsAreTrimmedAndTheLastOfAKeyWins() throws Exception {
		start(Environment.MEDIA_MOUNTED, "playlist-dir = /nowhere\n\t playlist-dir =  " + mDir
				+ " \ndata-file = x\nplaylist-dir = /nowhere=" + mDir + "\n");
		assertPlaying(0);
	}

	@Test
	public void errorsToastAndFinish() throws Exception {
		String[][] cases = { { Environment.MEDIA_REMOVED, mIni, "external storage not mounted" },
				{ Environment.MEDIA_MOUNTED, null, "setting file not found" },
				{ Environment.MEDIA_MOUNTED, "data-file = x\n", "setting values missing" },
				{ Environment.MEDIA_MOUNTED, mIni.replace(mDir.toString(), "/nowhere"), "play list dir not found or empty" },
				{ Environment.MEDIA_MOUNTED, mIni.replace(mDir.toString(), Files.createTempDirectory("empty").toString()), "play list dir not found or empty" } };
		for (String[] c : cases) {
			start(c[0], c[1]);
			assertTrue(c[2], ShadowToast.showedToast(c[2]));
			assertTrue(c[2], mActivity.isFinishing());
		}
	}

	@Test
	public void shakeSkipsToTheNextFileWhileResumed() throws Exception {
		start();
		// From the expectations: going from 0 to 3 skips a track, from 3 to 1 does not, and 1→4
		// then 4→7 skip twice, wrapping from track 2 back to track 0.
		shake(0);
		shake(3);
		assertEquals(R.drawable.i5, image());
		assertEquals("x=1,y=3,z=9", mActivity.getTitle().toString());
		assertPlaying(1);
		shake(1);
		assertPlaying(1);
		shake(4);
		shake(7);
		assertPlaying(0);
		new Instrumentation().callActivityOnPause(mActivity);
		// While paused, the reading is ignored. After resuming, a baseline reading of 0 is needed
		// before the jump to 3 skips again.
		shake(0);
		assertPlaying(0);
		new Instrumentation().callActivityOnResume(mActivity);
		shake(0);
		shake(3);
		assertPlaying(1);
	}

	@Test
	public void tapAsksForFocus() throws Exception {
		start();
		// A single ACTION_DOWN at (100,300) is enough to count as a tap.
		mActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		assertTrue(shadowOf(mCamera).hasRequestedAutoFocus());
	}

	private void destroySurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = Launch.holder(mActivity);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertFalse(mPlayer.isPlaying());
	}

	@Test
	public void surfaceDestroyedReleasesTheCameraAndStops() throws Exception {
		start();
		destroySurface();
		assertTrue(shadowOf(mCamera).isReleased());
	}

	@Implements(Camera.class)
	public static class ShadowFailingCamera extends ShadowCamera {
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// sneakyThrow throws the checked IOException out of a method that does not declare it,
			// which reproduces a failing setPreviewDisplay.
			throw Util.sneakyThrow(new IOException());
		}
	}

	@Test
	@Config(shadows = ShadowFailingCamera.class)
	public void withoutPreviewTheMusicStillPlaysAndStops() throws Exception {
		start();
		assertPlaying(0);
		destroySurface();
	}

	@Test
	public void filesThatFailAreSkippedOnce() throws Exception {
		// Marks tracks 0 and 2 as failing (i is 0 and then 2). Start therefore has to skip track 0
		// and lands on track 1.
		for (int i = 0; i < 3; i += 2) {
			ShadowMediaPlayer.addException(DataSource.toDataSource(mList[i].getAbsolutePath()), new IOException());
		}
		start();
		assertPlaying(1);
		// Once all three tracks fail, the skip that RIGHT triggers finds nothing playable and
		// playback stays stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(mList[1].getAbsolutePath()), new IOException());
		draw(RIGHT);
		assertFalse(mPlayer.isPlaying());
	}

	@Test
	public void leftOrRightPlaysTheNextFile() throws Exception {
		start();
		draw(LEFT);
		assertPlaying(1);
	}

	@Test
	public void upOrDownPausesAndResumes() throws Exception {
		start();
		draw(UP);
		assertFalse(mPlayer.isPlaying());
		// Waits out the cooldown that follows a recognised gesture. Without the wait, the second
		// stroke would be dropped.
		Thread.sleep(1001);
		draw(DOWN);
		assertPlaying(0);
	}

	@Test
	public void circlesStepTheVolume() throws Exception {
		start();
		draw(CCW);
		// One CCW circle steps the volume down to 0.7. The CW circle below brings it back to 1.0.
		assertEquals(0.7f, shadowOf(mPlayer).getLeftVolume(), 1e-6);
		Thread.sleep(1001);
		draw(CW);
		assertEquals(1.0f, shadowOf(mPlayer).getLeftVolume(), 1e-6);
	}

	@Test
	public void sPlaysTheFirstFile() throws Exception {
		start();
		draw(S);
		assertPlaying(0);
	}

	@Test
	public void zChangesNothingButCooldownDropsGesturesAndTheImageFallsBack() throws Exception {
		start();
		draw(Z);
		// RIGHT arrives while Z's cooldown is still running, so it is dropped and track 0 keeps
		// playing.
		draw(RIGHT);
		assertPlaying(0);
		// seven frames after the gesture keep the image: three of RIGHT, then four with i5 shown
		shake(0);
		shake(3);
		for (int i = 0; i < 4; i++) {
			draw();
		}
		assertEquals(R.drawable.i5, image());
		draw();
		// The fifth dark frame after the shake is the one where the image falls back to i1.
		assertEquals(R.drawable.i1, image());
	}
}
