package com.ixnonix.android.transportmapbangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.mappacks.MapPDFActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTestBase {

	/** The first start fetches and tiles the default map, the next one opens it. */
	@Test
	public void firstStartDownloadsAndTilesTheMapAndLaterStartOpensItWithoutDownload() throws Exception {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		Splash splash = launch();
		// Waits for either outcome, so a failed download also ends the wait and the next line
		// reports the error dialog.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
		assertNull("error dialog", ShadowDialog.getLatestDialog());
		assertOpensViewer(shadowOf(app).peekNextStartedActivity());
		assertTrue(splash.isFinishing());
		File city = new File(app.AppFolderPath + "Bangkok");
		assertTiles(new File(city, "bangkok_transport"), 3);
		assertEquals(Arrays.asList("0", "1", "2"), pdfDetailPages("bangkok_transport"));
		assertFalse("pdf kept after tiling", new File(city, "bangkok_transport.pdf").exists());
		DBConnector db = new DBConnector(app).open();
		assertTrue("map not in DB001", db.is_Map_downloadable("http://localhost:8765/maps/Bangkok/bangkok_transport.pdf"));
		db.close();
		// Opens the started viewer to check it shows the first of the 3 tiled pages.
		assertTrue(visibleTexts(startNextActivity().getWindow().getDecorView()).contains("Page 1 of 3"));
		// Drains the started activities, so the second launch is checked against its own start
		// only.
		while (shadowOf(app).getNextStartedActivity() != null)
			;

		// No wait this time. The viewer must already be started once the 200 ms start delay has
		// passed, with no download.
		launch();
		assertOpensViewer(shadowOf(app).getNextStartedActivity());
		// A second download would have added its pages again.
		assertEquals(Arrays.asList("0", "1", "2"), pdfDetailPages("bangkok_transport"));
	}

	/** The first start's error path: a failed download ends in the dialog for its status code, whose Ok closes the splash. */
	@Test
	public void failedDownloadShowsItsErrorDialog() {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		// The map's file can't be written (IO_EXCEPTION): a folder holds its place on the card.
		assertTrue(new File(app.AppFolderPath + "Bangkok/bangkok_transport.pdf").mkdirs());
		Splash splash = launch();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error while downloading", shadowOf(dialog).getTitle());
		assertEquals("Please check your internet connection", shadowOf(dialog).getMessage());
		// A failed download starts no viewer.
		assertNull(shadowOf(app).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs what the click posted to the main looper before checking that the splash is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	/** Splash's one-time schema step: createTable makes the table it is given. */
	@Test
	public void createTableMakesTheTable() {
		DBConnector db = new DBConnector(RuntimeEnvironment.getApplication()).open();
		db.createTable("CREATE TABLE newTable2(newTab text);");
		db.close();
		assertEquals("1", dbValue("select count(*) from sqlite_master where name = 'newTable2'"));
	}

	/** With default_target "city" the splash asks the service for the current city's packs by its id: a city without a row has id 0. */
	@Test
	public void cityWithoutARowHasId0() {
		DBConnector db = new DBConnector(RuntimeEnvironment.getApplication()).open();
		assertEquals(0, db.getCityID("Pattaya"));
		db.close();
	}

	/** Launches Splash as the launcher does and lets its 200 ms start delay pass. */
	private static Splash launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		// This must match Splash's start delay. With a longer delay there, the start would not
		// have run when launch returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return splash;
	}

	private static void assertOpensViewer(Intent intent) {
		assertNotNull("no screen started", intent);
		// foldername is the map's name without .pdf, and cityName is the city folder the download
		// went into.
		assertEquals(MapPDFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("bangkok_transport", intent.getStringExtra("foldername"));
		assertEquals("Bangkok", intent.getStringExtra("cityName"));
	}
}
