/*
 * Tests the map packs screen for each purchase version: -1 free, 0 lite, 1 pro and 2 unlimited.
 * openMapPacks stores the version and then reaches the screen the way the app does, through the
 * map list's add button. Helpers find city rows by their text, read the latest dialog's message
 * and press its buttons. After each action the tests check the database rows, AppSettings counters
 * and started activities. Loading a pack runs in the background, so the tests wait for the ADDED
 * message before reading the database.
 */
package com.ixnonix.android.mappacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.InfoDialog;
import com.ixnonix.android.transportmapbangkok.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map packs screen, its city rows and buying a version. */
public class MapPacksActivityTest extends AppTestBase {

	/**
	 * The same text appears as the dialog message after a pack loads and as the toast when the
	 * screen is paused.
	 */
	static final String ADDED = "This Map Pack has now been added to your app";

	/** Opens the map packs screen as the app does, from the map list's add button. */
	static MapPacksActivity openMapPacks(int version) {
		// The version is written before the map list is built, so both screens see it from
		// creation.
		AppSettings.setCurrentVersion(RuntimeEnvironment.getApplication(), version);
		Activity list = Robolectric.buildActivity(MapListActivity.class).setup().get();
		list.findViewById(R.id.add).performClick();
		// startNextActivity builds the activity that the add click asked for, so the packs screen
		// gets the list's own intent.
		MapPacksActivity packs = (MapPacksActivity) startNextActivity();
		shadowOf(Looper.getMainLooper()).idle();
		return packs;
	}

	/** The list row that shows the city's name. */
	static View cityRow(Activity a, String city) {
		// The matching TextView sits inside its row, so the row is its parent. A city that is not
		// listed, such as the current city Bangkok, gives null.
		View row = findText(a.findViewById(R.id.listview), city);
		return row == null ? null : (View) row.getParent();
	}

	static View findText(View v, String text) {
		// The search is depth-first in child order and returns the first view whose text equals
		// the string exactly.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		// Only this view's own flag counts here, unlike isShown, which also needs every ancestor
		// visible.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String lastMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// It returns null both when no dialog was made and when the latest one was dismissed, so
		// waitFor can poll it until a new message shows.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	static void press(int button) {
		// This throws if no alert dialog exists. Idling afterwards runs whatever the button's
		// handler posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** FREE: purchase rows with prices, the other cities with their counts, buy first, info, back. */
	@Test
	public void freeScreenShowsOptionsAndOtherCities() {
		MapPacksActivity a = openMapPacks(-1);
		assertEquals("Map Packs", text(a, R.id.titletext));
		assertTrue(shown(a, R.id.liteView) && shown(a, R.id.proView) && shown(a, R.id.unlimitedView));
		assertEquals("$0.99", text(a, R.id.buy));
		assertEquals("$2.99", text(a, R.id.buy2));
		assertEquals("$4.99", text(a, R.id.buy3));
		// The current city gets no row among the other cities.
		assertEquals(null, cityRow(a, "Bangkok"));
		View chiangMai = cityRow(a, "Chiang Mai");
		// The row's button shows how many packs the city has: 2 for Chiang Mai and 1 for Phuket.
		assertEquals("2", ((TextView) chiangMai.findViewById(R.id.button)).getText().toString());
		assertEquals("1", ((TextView) cityRow(a, "Phuket").findViewById(R.id.button)).getText().toString());
		// The image marks a city that has already been added, so it is hidden before any pack is
		// added.
		assertFalse(chiangMai.findViewById(R.id.imageview).isShown());

		chiangMai.performClick();
		// A free user who taps a city is only told to buy a version.
		assertEquals(a.getString(R.string.download_mack_packs), lastMessage());

		// The two arrays are read by the same index, pairing each info button with the string its
		// InfoDialog must carry.
		int[] infos = { R.id.info, R.id.info2, R.id.info3 };
		int[] texts = { R.string.info, R.string.info2, R.string.info3 };
		for (int i = 0; i < infos.length; i++) {
			a.findViewById(infos[i]).performClick();
			// Each click queues one intent, and getNextStartedActivity takes them in order, so
			// index i checks the i-th click.
			Intent info = shadowOf(a).getNextStartedActivity();
			assertEquals(InfoDialog.class.getName(), info.getComponent().getClassName());
			assertEquals(a.getString(texts[i]), info.getStringExtra("info"));
		}
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}

	/** Each bought version hides the rows below it and titles the screen; LITE may not add cities, UNLIMITED may past PRO's limit. */
	@Test
	public void rowsAndTitlePerVersion() {
		MapPacksActivity lite = openMapPacks(0);
		assertEquals("Map Packs (Lite)", text(lite, R.id.titletext));
		assertTrue(!shown(lite, R.id.liteView) && shown(lite, R.id.proView) && shown(lite, R.id.unlimitedView));
		cityRow(lite, "Phuket").performClick();
		assertEquals(lite.getString(R.string.download_mack_packs), lastMessage());

		MapPacksActivity pro = openMapPacks(1);
		assertEquals("Map Packs (Pro)", text(pro, R.id.titletext));
		assertTrue(!shown(pro, R.id.liteView) && !shown(pro, R.id.proView) && shown(pro, R.id.unlimitedView));

		MapPacksActivity unlimited = openMapPacks(2);
		assertEquals("Map Packs (Unlimited)", text(unlimited, R.id.titletext));
		assertTrue(!shown(unlimited, R.id.liteView) && !shown(unlimited, R.id.proView) && shown(unlimited, R.id.unlimitedView));
		assertEquals("Purchased", text(unlimited, R.id.buy3));
		// Raising the count to 3, the limit PRO reaches later, shows that UNLIMITED still offers
		// to add the city.
		AppSettings.setCityCountForPro(unlimited, 3);
		cityRow(unlimited, "Phuket").performClick();
		assertEquals("Would you like to add the Phuket Map Pack ?", lastMessage());
	}

	/** PRO adds a city from the service, checks an added city for updates since its index, and stops at its limit. */
	@Test
	public void proAddsCitiesUpToItsLimitAndChecksForUpdates() {
		Context app = RuntimeEnvironment.getApplication();
		MapPacksActivity a = openMapPacks(1);
		cityRow(a, "Chiang Mai").performClick();
		assertEquals("Would you like to add the Chiang Mai Map Pack ?", lastMessage());
		// Confirming starts the download; the pack's rows exist only after the ADDED message
		// shows.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ADDED.equals(lastMessage()));
		assertEquals("2", dbValue("select count(*) from DB001 where CID = 2 and CN = 'Chiang Mai'"));
		// Adding Chiang Mai raises the PRO city count to 2.
		assertEquals(2, AppSettings.getCityCountForPro(app));
		// The list is refreshed after the load, so the main looper is idled before the added mark
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cityRow(a, "Chiang Mai").findViewById(R.id.imageview).isShown());
		// The neutral button dismisses the ADDED dialog, so the next lastMessage reads the next
		// dialog.
		press(AlertDialog.BUTTON_NEUTRAL);

		// Only the pack changed after the stored index (201: 1330000150, 202: 1330000250) is fetched again.
		dbExec("update DB001 set SN = 'Stale'");
		dbExec("update DB000 set SyncIndex = 1330000200 where CID = 2");
		cityRow(a, "Chiang Mai").performClick();
		assertEquals("You already have this Map Pack, Do you want to check for updates ?", lastMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ADDED.equals(lastMessage()));
		assertEquals("Chiang Mai Night Bazaar Map", dbValue("select SN from DB001 where DownloadableMapsID = 202"));
		assertEquals("Stale", dbValue("select SN from DB001 where DownloadableMapsID = 201"));
		press(AlertDialog.BUTTON_NEUTRAL);

		// At a count of 3, PRO's limit is reached and Phuket is refused with the after-Pro
		// message.
		AppSettings.setCityCountForPro(app, 3);
		cityRow(a, "Phuket").performClick();
		assertEquals(a.getString(R.string.download_mack_packs_after_Pro), lastMessage());
	}

	/** Billing answers unpaid; a purchase the store reports sets PRO and loads the service's cities and packs. */
	@Test
	public void buyingProThroughTheStore() {
		Context app = RuntimeEnvironment.getApplication();
		MapPacksActivity a = openMapPacks(-1);
		// buy2 is the Pro option at $2.99; buy and buy3 are Lite and Unlimited.
		a.findViewById(R.id.buy2).performClick();
		assertEquals("Confirm Your In-App Purchase", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Buy the Pro version for $2.99 ?", lastMessage());
		// This button leads on to the billing-not-supported message, and the stored version stays
		// -1.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.billing_not_supported_message), lastMessage());
		assertEquals(-1, AppSettings.getCurrentVersion(app));

		// The store's callback is simulated by calling purchaseResponse directly with a PURCHASED
		// state for the pro product.
		assertTrue(ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "mappacks.pro", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppSettings.getCurrentVersion(app));
		// The purchase stores the sync index and loads the service's cities, so Pattaya has a
		// DB000 row before any pack finishes loading.
		assertEquals(1330000000L, AppSettings.getSyncIndex(app));
		assertEquals("Pattaya", dbValue("select CN from DB000 where CID = 4"));
		waitFor(() -> ADDED.equals(lastMessage()));
		// The current city's four packs are loaded after the purchase, not only the city list.
		assertEquals("4", dbValue("select count(*) from DB001 where CID = 1 and CN = 'Bangkok'"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Map Packs (Pro)", text(a, R.id.titletext));
		assertTrue(!shown(a, R.id.liteView) && !shown(a, R.id.proView));
		// Pattaya, new from the service, joins the other cities with its single pack.
		assertEquals("1", ((TextView) cityRow(a, "Pattaya").findViewById(R.id.button)).getText().toString());
		assertTrue(cityRow(a, "Phuket") != null);
	}

	/** A pack that ends loading while the screen is away reports by toast and leaves no loading dialog over the screen. */
	@Test
	public void packLoadedWhileAwayClosesItsLoadingDialog() {
		AppSettings.setCurrentVersion(RuntimeEnvironment.getApplication(), 1);
		Activity list = Robolectric.buildActivity(MapListActivity.class).setup().get();
		list.findViewById(R.id.add).performClick();
		// The controller is kept so the screen can be paused and resumed while the pack loads.
		ActivityController<MapPacksActivity> packs = Robolectric.buildActivity(MapPacksActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		cityRow(packs.get(), "Chiang Mai").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Tasks run one at a time until the progress dialog is the latest dialog, so the pause
		// lands while loading is still going on.
		while (!(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog))
			shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog loading = ShadowDialog.getLatestDialog();
		packs.pause();
		// While paused, the screen reports the result as a toast instead of a dialog.
		waitFor(() -> ShadowToast.showedToast(ADDED));
		packs.resume();
		// The loading dialog captured before the pause must be closed by the time the screen
		// returns.
		assertFalse(loading.isShowing());
	}

	/** Pressing Info leaves the Buy button, which shares its background, opaque. */
	@Test
	public void pressingInfoLeavesBuyOpaque() {
		MapPacksActivity a = openMapPacks(-1);
		a.findViewById(R.id.info).setPressed(true);
		// An alpha of 255 means fully opaque.
		assertEquals(255, a.findViewById(R.id.buy).getBackground().getAlpha());
	}
}
