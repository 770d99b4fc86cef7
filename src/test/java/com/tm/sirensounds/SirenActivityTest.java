/*
 * Checks the six-siren board under Robolectric: the launched layout, one looping player per siren
 * button, the stop buttons, and what pausing, stopping and destroying the screen do to the
 * players. The three id arrays are parallel, and the helpers take a 1-based number n and index
 * them at n - 1, so siren n, stop n and LED n belong together. players returns the activity's six
 * player fields in the same order. LED state is read as the drawable resource each image was
 * created from.
 */
package com.tm.sirensounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;

/** The siren board: launch, play, stop, leaving and closing the screen. */
@RunWith(RobolectricTestRunner.class)
public class SirenActivityTest {
	static final int[] SIREN_IDS = {R.id.btnSiren1, R.id.btnSiren2, R.id.btnSiren3, R.id.btnSiren4, R.id.btnSiren5, R.id.btnSiren6};
	static final int[] STOP_IDS = {R.id.btnStop1, R.id.btnStop2, R.id.btnStop3, R.id.btnStop4, R.id.btnStop5, R.id.btnStop6};
	static final int[] LED_IDS = {R.id.led_1, R.id.led_2, R.id.led_3, R.id.led_4, R.id.led_5, R.id.led_6};

	ActivityController<SirenActivity> controller;
	SirenActivity activity;

	/** Robolectric has no decoder: this tells its MediaPlayer that every sound is a one-second clip. */
	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The controller is kept so the lifecycle test can drive pause, stop and destroy itself.
		controller = Robolectric.buildActivity(SirenActivity.class).setup();
		activity = controller.get();
	}

	MediaPlayer[] players() {
		return new MediaPlayer[] {activity.mpButton1, activity.mpButton2, activity.mpButton3,
				activity.mpButton4, activity.mpButton5, activity.mpButton6};
	}

	int led(int n) {
		ImageView led = activity.findViewById(LED_IDS[n - 1]);
		// Gives the drawable resource the LED image was set from, compared against led_off or
		// led_blue.
		return shadowOf(led.getDrawable()).getCreatedFromResId();
	}

	void click(int[] ids, int n) {
		activity.findViewById(ids[n - 1]).performClick();
	}

	@Test
	public void launcherOpensTheBoard() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.tm.sirensounds");
		assertEquals(SirenActivity.class.getName(), launch.getComponent().getClassName());
		// Replaces the setUp activity with one built from the launcher intent.
		activity = Robolectric.buildActivity(SirenActivity.class, launch).setup().get();

		for (int n = 1; n <= 6; n++) {
			// Each siren button's label comes from soundNames at the same index.
			assertEquals(activity.soundNames[n - 1], ((Button) activity.findViewById(SIREN_IDS[n - 1])).getText().toString());
			assertEquals("Stop", ((Button) activity.findViewById(STOP_IDS[n - 1])).getText().toString());
			assertEquals(R.drawable.led_off, led(n));
		}
		// The hardware volume keys control the music stream while the board is shown.
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		WebView ad = activity.findViewById(R.id.webview);
		assertTrue(ad.getSettings().getJavaScriptEnabled());
		ShadowWebView.LoadData loaded = shadowOf(ad).getLastLoadData();
		// The ad is loaded as HTML data referring to the script, so JavaScript must be on.
		assertTrue(loaded.data.contains("show_app_ad.js"));
		assertEquals("text/html", loaded.mimeType);
	}

	@Test
	public void sirenButtonPlaysItsOwnLoopAndLightsItsLed() {
		click(SIREN_IDS, 3);

		MediaPlayer[] players = players();
		for (int n = 1; n <= 6; n++) {
			// Only player 3 plays and only LED 3 is blue; the message names the number that
			// failed.
			assertEquals("siren " + n, n == 3, players[n - 1].isPlaying());
			assertEquals("led " + n, n == 3 ? R.drawable.led_blue : R.drawable.led_off, led(n));
		}
		assertTrue(players[2].isLooping());
	}

	@Test
	public void stopActsOnlyAfterItsSirenWasPressed() {
		MediaPlayer player = activity.mpButton2;
		click(STOP_IDS, 2);
		// Still PREPARED: the player is prepared when the screen is created, and stop does nothing
		// before its siren was pressed.
		assertEquals(State.PREPARED, shadowOf(player).getState());

		click(SIREN_IDS, 2);
		click(STOP_IDS, 2);
		// Stop pauses rather than stops, so pressing the siren again resumes the same player
		// without preparing it again.
		assertEquals(State.PAUSED, shadowOf(player).getState());
		assertEquals(R.drawable.led_off, led(2));

		click(SIREN_IDS, 2);
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.led_blue, led(2));
	}

	@Test
	public void leavingPausesPlayingSirensAndClosingReleasesAll() {
		click(SIREN_IDS, 1);
		click(SIREN_IDS, 5);
		MediaPlayer[] players = players();

		// Pausing the screen pauses only the two playing players; the other four stay PREPARED.
		controller.pause();
		for (int n = 1; n <= 6; n++) {
			assertEquals("siren " + n, n == 1 || n == 5 ? State.PAUSED : State.PREPARED, shadowOf(players[n - 1]).getState());
		}

		// END means every one of the six players was released, including those never played.
		controller.stop().destroy();
		for (MediaPlayer player : players) {
			assertEquals(State.END, shadowOf(player).getState());
		}
	}
}
