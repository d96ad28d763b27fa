/*
 * Drives the map list screen in Robolectric against the map-pack service started by AppTestBase.
 * The before-step writes five maps and their pdf_details pages into the app's database, makes some
 * map folders, and builds the screen. The helpers tap rows by list position, read the latest alert
 * dialog, press Yes until the app asks for DownloadService, and start that service by hand. The
 * main looper is run task by task so the progress texts and the order of dialogs can be checked
 * between steps.
 */
package com.ixnonix.android.mappacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.services.DownloadService;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map list over DB001, its ticks, and a download through DownloadService. A tall phone shows all seven rows. */
@Config(qualifiers = "h800dp")
public class MapListActivityTest extends AppTestBase {

	static final String MAPS = "http://localhost:8765/maps/";
	LondonApplication app;
	MapListActivity list;
	ListView rows;

	/** Five maps over two cities: metro is downloaded; old city has only its folder, night bazaar only its pages. */
	@Before
	public void maps() {
		app = (LondonApplication) RuntimeEnvironment.getApplication();
		DBConnector db = new DBConnector(app).open();
		String[][] maps = { { "Bangkok", "Skytrain", "Bangkok/bangkok_skytrain.pdf" }, { "Bangkok", "Bus routes", "Bangkok/bangkok_bus_routes.pdf" },
				{ "Bangkok", "Metro", "Bangkok/bangkok_metro.pdf" }, { "Chiang Mai", "Old city", "ChiangMai/chiangmai_old_city.pdf" },
				{ "Chiang Mai", "Night bazaar", "ChiangMai/chiangmai_night_bazaar.pdf" } };
		// Ids run 1 to 5 and the other number 101 to 105; the last column is the URL the list
		// shows under each map.
		for (int i = 0; i < maps.length; i++)
			db.Insert_MapPack(i + 1, maps[i][0].length(), maps[i][0], 0, 0, 0, 0, 0, 0, 0, 0, 101 + i, null, 0, 0, 0, 0, maps[i][1], maps[i][1], MAPS + maps[i][2]);
		// Two pages per map give the viewer's "Page 1 of 2" for metro.
		for (String page : new String[] { "0", "1" }) {
			db.insertPdfDetails("bangkok_metro", page, "512.0", "512.0", "2.0");
			db.insertPdfDetails("chiangmai_night_bazaar", page, "512.0", "512.0", "2.0");
		}
		db.close();
		// Metro gets a folder and pages, old city a folder only, night bazaar pages only; the
		// expected ticks show only the first counts as downloaded.
		new File(app.AppFolderPath + "Bangkok/bangkok_metro/page0").mkdirs();
		new File(app.AppFolderPath + "Chiang Mai/chiangmai_old_city/page0").mkdirs();
		list = Robolectric.buildActivity(MapListActivity.class).setup().get();
		rows = list.findViewById(R.id.maplist);
		// Lets the list finish laying out its rows before any test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One entry per child row, city headers included, so index 3 is metro and index 5 is old city.
	 */
	List<Boolean> ticks() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Boolean> ticks = new ArrayList<Boolean>();
		for (int i = 0; i < rows.getChildCount(); i++)
			ticks.add(rows.getChildAt(i).findViewById(R.id.imageview1).isShown());
		return ticks;
	}

	void tap(int position) {
		// The position also serves as the row id.
		rows.performItemClick(rows.getChildAt(position), position, position);
	}

	static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" once the latest dialog is closed, so the waiting loops keep running.
		return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "";
	}

	/** Yes on the dialog; the looper runs until the app has asked for a service, whose intent is returned. */
	Intent yes(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// At most 100 main-looper tasks; the app asks for the service only after Yes has gone
		// through them.
		for (int i = 0; shadowOf(app).peekNextStartedService() == null; i++) {
			assertTrue("no service asked for", i < 100);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Creates and starts the service as Android's main thread does (ServiceController would idle the looper in between). */
	static void run(Intent intent) {
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).get();
		service.onCreate();
		service.onStartCommand(intent, 0, 1);
	}

	/** Runs the main looper task by task until a dialog ends the download; returns the progress texts shown on the way. */
	List<String> progressUntilTheResult() {
		TextView progress = list.findViewById(R.id.progress_button);
		List<String> shown = new ArrayList<String>();
		long end = System.currentTimeMillis() + 60000;
		// Stops at any result dialog, success or failure, so a failed download ends the wait too.
		while (!dialogText().matches("(Successfully Downloaded|File not found.*|Error.*|Map can not.*|Check URL): .*")) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
			// A hidden progress button counts as "", and each text is kept once, in the order
			// first seen.
			String text = progress.isShown() ? progress.getText().toString() : "";
			if (!shown.contains(text))
				shown.add(text);
		}
		return shown;
	}

	@Test
	public void listsMapsUnderTheirCitiesAndOpensADownloadedOne() {
		assertEquals(Arrays.asList("Bangkok", "Skytrain", MAPS + "Bangkok/bangkok_skytrain.pdf", "Bus routes", MAPS + "Bangkok/bangkok_bus_routes.pdf",
				"Metro", MAPS + "Bangkok/bangkok_metro.pdf", "Chiang Mai", "Old city", MAPS + "ChiangMai/chiangmai_old_city.pdf",
				"Night bazaar", MAPS + "ChiangMai/chiangmai_night_bazaar.pdf"), visibleTexts(rows));
		// Seven rows: two city headers and five maps, with only metro ticked.
		assertEquals(Arrays.asList(false, false, false, true, false, false, false), ticks());

		// The add button opens MapPacksActivity, which is only checked as asked for, not built.
		list.findViewById(R.id.add).performClick();
		assertEquals(MapPacksActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Row 3 is metro, which is downloaded, so tapping it opens the viewer and finishes the
		// list.
		tap(3);
		Activity viewer = startNextActivity();
		assertTrue(viewer instanceof MapPDFActivity);
		assertTrue(visibleTexts(viewer.getWindow().getDecorView()).contains("Page 1 of 2"));
		assertEquals("Bangkok/bangkok_metro", viewer.getIntent().getStringExtra("cityName") + "/" + viewer.getIntent().getStringExtra("foldername"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void downloadsAMapShowingProgressThenOpensIt() {
		// Row 1 is skytrain; Yes stores its name, city folder and URL in AppSettings before the
		// service runs.
		tap(1);
		assertEquals("Save PDF: Download and save bangkok_skytrain.pdf ?", dialogText());
		Intent intent = yes(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("bangkok_skytrain", AppSettings.getDownloadFileName(app));
		assertEquals(app.AppFolderPath + "Bangkok/", AppSettings.getDownloadFileCity(app));
		assertEquals(MAPS + "Bangkok/bangkok_skytrain.pdf", AppSettings.getDownloadFileURL(app));

		// once the service is there, the map itself only says wait, and another cannot start yet
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).get();
		service.onCreate();
		List<String> seen = new ArrayList<String>();
		// The service exists but has not started, so skytrain only says wait, while bus routes
		// still offers Save PDF, and confirming it is turned down with an empty title.
		tap(1);
		seen.add(dialogText());
		tap(2);
		seen.add(dialogText());
		AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
		other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs tasks until a new dialog takes the place of the confirmed one, giving up after 100.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == other; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		seen.add(dialogText());
		service.onStartCommand(intent, 0, 1);
		List<String> shown = progressUntilTheResult();
		assertEquals(Arrays.asList("Download in progress: Processing this map please wait.", "Save PDF: Download and save bangkok_bus_routes.pdf ?",
				": Can not start new process untill current process finishes"), seen);
		// Confirms that the refused bus routes download never asked for a service.
		assertEquals(null, shadowOf(app).peekNextStartedService());
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Downloading \\(\\d+%\\)")));
		// how many of the pages' stages show depends on how fast the pages are cut
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Processing [12] of 2\\(\\d+%\\)")));
		assertEquals("Successfully Downloaded: Map downloaded successfully.", dialogText());
		assertFalse(list.findViewById(R.id.progress_button).isShown());
		assertEquals(Arrays.asList(false, true, false, true, false, false, false), ticks());

		AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
		success.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity viewer = startNextActivity();
		assertTrue(visibleTexts(viewer.getWindow().getDecorView()).contains("Page 1 of 2"));
		assertEquals("Bangkok/bangkok_skytrain", viewer.getIntent().getStringExtra("cityName") + "/" + viewer.getIntent().getStringExtra("foldername"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void failedDownloadShowsItsDialog() {
		// Row 2 is bus routes; the test expects the service to answer it with File not found and
		// leave the ticks as they were.
		tap(2);
		Intent intent = yes(ShadowAlertDialog.getLatestAlertDialog());
		// the poll that Yes posts may run before Android has created the service
		for (int i = 0; i < 3; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		run(intent);
		progressUntilTheResult();
		assertEquals("File not found.: The file could not be downloaded. Check that the URL is vald.", dialogText());
		assertFalse(list.findViewById(R.id.progress_button).isShown());
		assertEquals(Arrays.asList(false, false, false, true, false, false, false), ticks());
	}

	/** A map chosen while another downloads, and confirmed after that one ends, is saved under its city and gets its tick. */
	@Test
	public void mapChosenDuringADownloadIsSavedUnderItsCity() {
		tap(2);
		Intent first = yes(ShadowAlertDialog.getLatestAlertDialog());
		DownloadService service = Robolectric.buildService(DownloadService.class, first).get();
		service.onCreate();
		// Old city's Save PDF dialog is opened during the bus routes download and confirmed only
		// after that one has failed.
		tap(5);
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
		service.onStartCommand(first, 0, 1);
		progressUntilTheResult();
		// Closes the failure dialog so the later confirmation can start its own download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		run(yes(later));
		assertEquals(app.AppFolderPath + "Chiang Mai/", AppSettings.getDownloadFileCity(app));
		progressUntilTheResult();
		assertEquals("Successfully Downloaded: Map downloaded successfully.", dialogText());
		assertEquals(Arrays.asList(false, false, false, true, false, true, false), ticks());
	}
}
