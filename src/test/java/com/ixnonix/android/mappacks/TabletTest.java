/*
 * Tests the extra-large tablet screen, where the map list and map packs show as side panels in one
 * activity. startTablet puts the default map's DB001 row, pdf_details rows and folder in place,
 * launches Splash, and builds the tablet viewer from the intent Splash starts. The tests toggle
 * the two panels by their buttons, tap list rows through their adapters, and answer dialogs. They
 * also run DownloadService by hand so its start can be placed against the screen's progress poll.
 * The fields hold the application, the viewer's controller and activity, and a dialog chosen
 * mid-download.
 */
package com.ixnonix.android.mappacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.services.DownloadService;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;
import com.ixnonix.android.transportmapbangkok.Splash;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The extra-large tablet screen, its map list and map packs panels. */
@Config(qualifiers = "xlarge")
public class TabletTest extends AppTestBase {

	/**
	 * The application, shared by every helper, reads app-wide flags such as appIsDownloading and
	 * purchasedMapPack.
	 */
	LondonApplication app;
	/**
	 * Kept so the tests can pause and resume the viewer through its lifecycle.
	 */
	ActivityController<MapPDFActivityForTablet> controller;
	MapPDFActivityForTablet tablet;
	/**
	 * Set by download only when a map is chosen while another downloads, so that its confirmation
	 * can be pressed after the first download ends.
	 */
	AlertDialog chosen;

	/**
	 * The default map as an earlier start left it (its DB001 row, its three pages in pdf_details,
	 * its folder), so Splash opens the tablet viewer without a download.
	 */
	private void startTablet() {
		app = (LondonApplication) RuntimeEnvironment.getApplication();
		// The stored pack row carries the default map's URL from the app's properties.
		String url = AppSettings.getProperties(app).getProperty("default_map_url");
		DBConnector db = new DBConnector(app);
		db.open();
		db.Insert_MapPack(1, 1, "Bangkok", 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0, 0, "", "Bangkok Transport Map", url);
		for (int page = 0; page < 3; page++)
			db.insertPdfDetails("bangkok_transport", "" + page, "842.0", "595.0", "3.0");
		db.close();
		// Only page0's folder is created; the test checks the label, not the tiles.
		new File(app.AppFolderPath + "Bangkok/bangkok_transport/page0").mkdirs();
		Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Advancing 250 ms lets Splash's pending start of the next screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Intent next = shadowOf(app).getNextStartedActivity();
		// On an xlarge screen Splash must choose the tablet viewer.
		assertEquals(MapPDFActivityForTablet.class.getName(), next.getComponent().getClassName());
		// The viewer is built from the exact intent Splash started, so it gets the extras Splash
		// sent.
		controller = Robolectric.buildActivity(MapPDFActivityForTablet.class, next).setup();
		tablet = controller.get();
	}

	private void click(int id) {
		tablet.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean shown(String tag, int panel) {
		// A panel counts as shown only if its fragment is attached under the tag and its container
		// is VISIBLE.
		return tablet.getFragmentManager().findFragmentByTag(tag) != null
				&& tablet.findViewById(panel).getVisibility() == View.VISIBLE;
	}

	private String pageLabel() {
		return ((TextView) tablet.findViewById(R.id.textview)).getText().toString();
	}

	/** Taps the row of the list that shows the text; the panel's list has its own adapter rows. */
	private void tapRow(int listId, String text) {
		clickRow(listId, text);
		// Idling afterwards runs the work the item click posted, such as opening the map or
		// showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickRow(int listId, String text) {
		ListView list = (ListView) tablet.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so rows scrolled out
			// of sight are searched too.
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text)) {
				// performItemClick calls the list's item listener with the row's position and id,
				// as a real tap would.
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		// No row holding the text fails the test.
		throw new AssertionError("no row " + text + " in the list");
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A row matches if any TextView inside it has the text; nested views are collected
		// depth-first.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private static AlertDialog dialog() {
		// The latest dialog is assumed to be an AlertDialog; a progress dialog would make this
		// cast throw.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void splashOpensTabletAndPanelsToggleAndChooseMap() {
		startTablet();
		assertNotNull("Splash opens the tablet viewer", tablet);

		click(R.id.mapmapsbutton);
		assertTrue(shown("leftFragment", R.id.ll_map_list_fragment));
		click(R.id.maplistbutton);
		// Opening the packs panel removes the list panel's fragment and hides its container.
		assertTrue(shown("rightFragment", R.id.ll_map_pack_fragment));
		assertNull(tablet.getFragmentManager().findFragmentByTag("leftFragment"));
		assertEquals(View.GONE, tablet.findViewById(R.id.ll_map_list_fragment).getVisibility());
		click(R.id.mapmapsbutton);
		assertTrue(shown("leftFragment", R.id.ll_map_list_fragment));
		assertNull(tablet.getFragmentManager().findFragmentByTag("rightFragment"));
		assertEquals(View.GONE, tablet.findViewById(R.id.ll_map_pack_fragment).getVisibility());

		// Choosing a map opens it in the viewer and closes the list panel.
		tapRow(R.id.maplist, "Bangkok Transport Map");
		assertEquals("Page 1 of 3", pageLabel());
		assertTrue(tablet.findViewById(R.id.bottombar).isShown());
		assertNull(tablet.getFragmentManager().findFragmentByTag("leftFragment"));
		assertEquals(View.GONE, tablet.findViewById(R.id.ll_map_list_fragment).getVisibility());
	}

	@Test
	public void packsBuyThenPurchasedProPacksDownloadFromList() {
		startTablet();
		click(R.id.maplistbutton);
		tapRow(R.id.listview, "Phuket");
		// Before any purchase, tapping a city asks the user to buy a version.
		assertEquals(app.getString(R.string.download_mack_packs), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEUTRAL);

		click(R.id.buy2);
		assertEquals("Confirm Your In-App Purchase", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		// This button leads on to the billing-not-supported dialog, and the version stays -1.
		assertEquals(app.getString(R.string.billing_not_supported_title), shadowOf(dialog()).getTitle().toString());
		assertEquals(-1, AppSettings.getCurrentVersion(app));

		// The store reports the Pro purchase: Pro, and the current city's packs from the service.
		assertTrue(ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "mappacks.pro", null));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> ShadowToast.showedToast("\"Bangkok\" map pack has now been added to your app."));
		assertEquals(1, AppSettings.getCurrentVersion(app));
		assertEquals(app.getString(R.string.mappacks_pro_title), ((TextView) tablet.findViewById(R.id.titletext)).getText().toString());
		// The service's new city joins the list: its header, Chiang Mai, Pattaya and Phuket.
		assertEquals(4, ((ListView) tablet.findViewById(R.id.listview)).getAdapter().getCount());

		click(R.id.mapmapsbutton);
		// The list now holds the Bangkok packs; the bus routes map is missing on the server. The river
		// boat map, chosen while it downloads, is saved under its city once confirmed after it.
		download("http://localhost:8765/maps/Bangkok/bangkok_bus_routes.pdf", "http://localhost:8765/maps/Bangkok/bangkok_river_boat.pdf");
		assertEquals("File not found.", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		chosen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Up to ten tasks run until the app asks for the download service; the service is never
		// run, since only the chosen map's settings are checked.
		for (int i = 0; i < 10 && shadowOf(app).peekNextStartedService() == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The chosen map's city folder is stored with a trailing slash.
		assertEquals(app.AppFolderPath + "Bangkok/", AppSettings.getDownloadFileCity(app));
		assertEquals("bangkok_river_boat", AppSettings.getDownloadFileName(app));
		// Clearing the queued service and the downloading flag lets the next download start as if
		// none had run.
		shadowOf(app).clearStartedServices();
		app.appIsDownloading = false;

		List<String> progress = download("http://localhost:8765/maps/Bangkok/bangkok_skytrain.pdf", null);
		// The first label names the download; a later one reports processing page 1 or 2 of 2 with
		// a percentage.
		assertTrue(progress.toString(), progress.get(0).startsWith("Downloading")
				&& progress.stream().anyMatch(p -> p.matches("Processing [12] of 2\\(\\d+%\\)")));
		assertEquals("Map downloaded successfully.", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		// Closing the result dialog opens the downloaded two-page map.
		assertEquals("Page 1 of 2", pageLabel());
		// The tile file for page 1 shows that the second page was cut as well.
		assertTrue(new File(app.AppFolderPath + "Bangkok/bangkok_skytrain/page1/bitmap_0_0.jpg").exists());
	}

	/**
	 * Taps the map in the list panel, says Yes, and starts DownloadService when the app asks for it,
	 * as Android would; returns what the progress label showed until the result dialog.
	 */
	private List<String> download(String url, String during) {
		tapRow(R.id.maplist, url);
		// Tapping a map that has not been downloaded asks whether to download and save it.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Download and save "));
		List<String> progress = new ArrayList<String>();
		((TextView) tablet.findViewById(R.id.progressbutton)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				// Only changes in the label are kept, so a value set twice in a row is recorded
				// once.
				if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(s.toString()))
					progress.add(s.toString());
			}
		});
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Yes's message starts the service and queues the screen's progress poll, which may run
		// before Android has created the service.
		for (int i = 0; i < 10 && shadowOf(app).peekNextStartedService() == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Three more tasks run so the queued poll gets its turn before the service exists.
		for (int i = 0; i < 3; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// The service is built but created by hand, so a map can be chosen after onCreate and
		// before the download starts.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).get();
		service.onCreate();
		if (during != null) {
			clickRow(R.id.maplist, during);
			chosen = dialog();
		}
		Dialog before = dialog();
		// Start id 1 for the single start request.
		service.onStartCommand(intent, 0, 1);
		// The download ends when a new dialog, the result or error dialog, replaces the one in
		// place before the start and is showing.
		waitFor(() -> dialog() != before && dialog().isShowing());
		return progress;
	}

	/** Back on screen after a pack was added elsewhere: the list panel shows it, and an idle download service is stopped. */
	@Test
	public void resumeShowsAddedPackAndStopsIdleService() {
		startTablet();
		click(R.id.mapmapsbutton);
		// The pack is added while the viewer is paused, so the resume alone must bring it into the
		// list.
		controller.pause();
		DBConnector db = new DBConnector(app).open();
		db.Insert_MapPack(2, 4, "Pattaya", 0, 0.0, 0.0, 0, 0, 0, 0, 0, 401, "", 0, 0, 0, 0, "", "Pattaya Beach Map", "http://localhost:8765/maps/Pattaya/pattaya_beach.pdf");
		db.close();
		// This flag marks that a pack was added elsewhere.
		app.purchasedMapPack = true;
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		// A running DownloadService is reported while no download is in progress.
		shadowOf(tablet.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(visibleTexts(tablet.findViewById(R.id.maplist)).contains("Pattaya Beach Map"));
		// Resuming stops the idle service.
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** While a download runs, the screen's progress poll runs once whatever its pauses, and ends with it. */
	@Test
	public void progressPollEndsWithTheScreen() {
		startTablet();
		// The service is created but never started, so the screen sees a download in progress.
		Robolectric.buildService(DownloadService.class).get().onCreate();
		tablet.onResume();
		// The handler is captured so the test can check that the pause-resume cycle leaves no
		// callback on it.
		Handler first = tablet.handlerTimer1;
		tablet.onPause();
		tablet.onResume();
		assertFalse(first.hasCallbacks(tablet.UpdateTimer1));
		// After a pause and resume, only the current handler holds the poll, so it runs once.
		assertTrue(tablet.handlerTimer1.hasCallbacks(tablet.UpdateTimer1));
		tablet.onDestroy();
		assertFalse(tablet.handlerTimer1.hasCallbacks(tablet.UpdateTimer1));
		// The application's downloading flag is cleared so the created service does not carry past
		// this test.
		app.appIsDownloading = false;
	}
}
