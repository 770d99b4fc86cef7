/*
 * Drives the activity's long-press "Save as..." dialog under Robolectric and checks what a save
 * leaves behind: the copied sound file under external storage, a delete-then-insert pair on the
 * media store, a system setting and a toast. Each test gets a fresh activity from setUp, and
 * choose opens the dialog, clicks one item and idles the main looper so the save's work has run
 * before anything is asserted. assertSaved holds the checks shared by both targets and returns the
 * inserted values, so each test checks its own ringtone and notification flags. A symlink to the
 * full device makes the write fail, and a count of open descriptors shows the stream was closed.
 */
package com.tm.sirensounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Adapter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The long-press "Save as..." menu, through the context menu that the window shows. */
@RunWith(RobolectricTestRunner.class)
public class SaveAsTest {
	SirenActivity activity;
	ShadowContentResolver resolver;

	@Before
	public void setUp() {
		// Every data source reports a 1000 ms duration and no preparation delay, so the activity's
		// players can be created without a real decoder.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() runs create, start and resume, so the window and the siren buttons exist before
		// any test clicks them.
		activity = Robolectric.buildActivity(SirenActivity.class).setup().get();
		resolver = shadowOf(activity.getContentResolver());
	}

	/** Long-presses a siren button and returns the menu dialog's items. */
	Adapter longPress(int buttonId) {
		assertTrue(activity.findViewById(buttonId).performLongClick());
		// The latest alert dialog is the one the long-press just opened; its adapter holds the
		// menu items in display order.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Save as...", dialog.getTitle().toString());
		return dialog.getAdapter();
	}

	void choose(int buttonId, int item) {
		longPress(buttonId);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs everything queued on the main looper, so the resolver calls and the toast are
		// recorded before the caller asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the saved file, the media-store row that replaced the old one, and returns that row's values. */
	ContentValues assertSaved(String folder, String name, int rawId, String setting) throws Exception {
		// For example, folder "ringtones" and name "Hi-Lo Siren" give <external
		// storage>/media/audio/ringtones/Hi-Lo Siren.ogg.
		File file = new File(Environment.getExternalStorageDirectory(), "media/audio/" + folder + "/" + name + ".ogg");
		try (InputStream raw = activity.getResources().openRawResource(rawId)) {
			// Byte-for-byte comparison with the raw resource, so the save must copy the whole
			// resource and nothing else.
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		List<ShadowContentResolver.Statement> statements = resolver.getStatements();
		// Exactly two statements in this order: a delete of any old row for the same path, then
		// the insert; an extra call or a swapped order fails the count or the casts below.
		assertEquals(2, statements.size());
		ShadowContentResolver.DeleteStatement delete = (ShadowContentResolver.DeleteStatement) statements.get(0);
		assertEquals(table, delete.getUri());
		// The where clause must match the path in double quotes exactly as written here.
		assertEquals("_data=\"" + file.getAbsolutePath() + "\"", delete.getWhere());
		ShadowContentResolver.InsertStatement insert = (ShadowContentResolver.InsertStatement) statements.get(1);
		assertEquals(table, insert.getUri());
		// The setting must point at the inserted row, the table URI with id 1 appended as the
		// first row inserted in this test.
		assertEquals(ContentUris.withAppendedId(table, 1).toString(), Settings.System.getString(activity.getContentResolver(), setting));

		ContentValues values = insert.getContentValues();
		assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(name, values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals("AFS", values.getAsString(MediaStore.MediaColumns.ARTIST));
		// Neither target sets the alarm or music flags; the ringtone and notification flags differ
		// per target and are checked by the caller.
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
		return values;
	}

	@Test
	public void saveAsRingtone() throws Exception {
		// Item 0 is "Ringtone"; button 4's sound is titled "Hi-Lo Siren" and saved from the
		// siren4_ring resource.
		choose(R.id.btnSiren4, 0);

		ContentValues values = assertSaved("ringtones", "Hi-Lo Siren", R.raw.siren4_ring, Settings.System.RINGTONE);
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals("Saved Hi-Lo Siren as Ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveAsNotification() throws Exception {
		// Item 1 is "Notification"; button 6 saves "Siren Mashup" from the siren_mashup resource.
		choose(R.id.btnSiren6, 1);

		ContentValues values = assertSaved("notifications", "Siren Mashup", R.raw.siren_mashup, Settings.System.NOTIFICATION_SOUND);
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals("Saved Siren Mashup as Notification.", ShadowToast.getTextOfLatestToast());
	}

	/** Counts this process's open files on the full device (Linux). */
	long openOnDevFull() throws Exception {
		// Each entry in /proc/self/fd is a link to what that descriptor has open.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				// An entry that cannot be read, for example one closed while listing, is not
				// counted.
				try { return Files.readSymbolicLink(fd).toString().equals("/dev/full"); } catch (Exception e) { return false; }
			}).count();
		}
	}

	@Test
	public void fullCardFailsTheSaveAndClosesTheFile() throws Exception {
		// The same path that the ringtone save of button 4 writes to, as assertSaved checks.
		Path target = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/Hi-Lo Siren.ogg").toPath();
		Files.createDirectories(target.getParent());
		// Writes to the full device fail for lack of space, so the copy throws while the output
		// file is open.
		Files.createSymbolicLink(target, Paths.get("/dev/full"));
		// Baseline count, so the test only checks that the save's own descriptor was closed again.
		long before = openOnDevFull();

		choose(R.id.btnSiren4, 0);

		// An unchanged count means the stream was closed on failure; no statements and no toast
		// mean the save stopped before touching the media store.
		assertEquals(before, openOnDevFull());
		assertTrue(resolver.getStatements().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOffersBothItemsAndIgnoresOthers() {
		Adapter items = longPress(R.id.btnSiren2);
		// Both items carry the long-pressed button's id as their item id, which is how the handler
		// knows which sound to save.
		assertEquals(2, items.getCount());
		String[] titles = {"Ringtone", "Notification"};
		for (int i = 0; i < 2; i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			assertEquals(titles[i], item.getTitle().toString());
			assertEquals(R.id.btnSiren2, item.getItemId());
		}

		// An item with a valid button id but an unknown title must be refused: false is returned
		// and no folder, resolver call or toast follows.
		MenuItem other = new RoboMenuItem(R.id.btnSiren2).setTitle("Alarm");
		assertFalse(activity.onContextItemSelected(other));
		assertTrue(resolver.getStatements().isEmpty());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "media/audio").exists());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
