/*
 * Tests the map viewer against maps that writeMap cuts into 256-px JPEG tiles and records in
 * pdf_details, which must happen before open starts the activity. Under native graphics the tests
 * render the map view into a bitmap and compare pixels with the colour each tile was painted.
 * Every action is followed by settle so that the tiles for the new page, zoom or rotation are
 * loaded before any pixel is read. Clicks, synthetic touches and a back key drive the screen, and
 * the labels, bars and next started activity are checked.
 */
package com.ixnonix.android.mappacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.tiledscrollview.TiledScrollView;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map viewer on a map cut into tiles as the app's cutter leaves it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapPDFActivityTest extends AppTestBase {

	/** Page p's tile (col, row) is one flat colour: red from the page, green from the column, blue from the row. */
	static int colour(int page, int col, int row) {
		// Red stays within 0..255 only for pages 0 to 2 (0, 120, 240), which covers the largest
		// map the tests write. Column and row are 0 or 1, so each of the four tiles differs in
		// green or blue by 255; for example, page 1 tile 1_0 is rgb(120, 255, 0).
		return Color.rgb(page * 120, col * 255, row * 255);
	}

	/** A map of 512 x 512 pages, each cut into four 256-px tiles with their pdf_details rows. */
	static void writeMap(String city, String folder, int pages) throws Exception {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		// The pdf_details rows go through the app's own database so the viewer finds them as the
		// cutter would have left them.
		DBConnector db = new DBConnector(app).open();
		for (int page = 0; page < pages; page++) {
			// The viewer reads tiles from AppFolderPath + city/folder/pageN, so the city passed
			// here must match the cityName extra that open sends.
			File dir = new File(app.AppFolderPath + city + "/" + folder + "/page" + page);
			dir.mkdirs();
			for (int col = 0; col < 2; col++)
				for (int row = 0; row < 2; row++) {
					Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					tile.eraseColor(colour(page, col, row));
					// The tile is named bitmap_col_row.jpg, so with two columns and rows each page
					// holds bitmap_0_0 to bitmap_1_1.
					try (FileOutputStream out = new FileOutputStream(new File(dir, "bitmap_" + col + "_" + row + ".jpg"))) {
						// At quality 70 the JPEG does not keep the flat colour exactly, which is
						// why assertShows allows each channel some slack.
						tile.compress(Bitmap.CompressFormat.JPEG, 70, out);
					}
				}
			// The last argument is the page count as a float string; for 3 pages it is "3.0".
			db.insertPdfDetails(folder, "" + page, "512.0", "512.0", (float) pages + "");
		}
		db.close();
	}

	/**
	 * The city is fixed as "Bangkok", so only maps written under that city can be opened here.
	 * setup() runs the activity through create, start and resume before settle waits for the
	 * tiles.
	 */
	static MapPDFActivity open(String folder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapPDFActivity.class)
				.putExtra("foldername", folder).putExtra("cityName", "Bangkok");
		MapPDFActivity viewer = Robolectric.buildActivity(MapPDFActivity.class, intent).setup().get();
		settle(viewer);
		return viewer;
	}

	/** Runs the main looper until the visible tiles are loaded. */
	static void settle(MapPDFActivity viewer) {
		TiledScrollView map = viewer.findViewById(R.id.scrollView);
		// The first idle runs the work the activity posted, which starts the tile loads that the
		// wait below depends on.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !map.isTilesLoading());
		// A second idle runs whatever was queued on the main thread while the loads finished, so
		// drawn sees the final tiles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap drawn(MapPDFActivity viewer) {
		TiledScrollView map = viewer.findViewById(R.id.scrollView);
		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// The view's own size is used, so pixel coordinates in the tests are relative to the map
		// view, not the screen.
		map.draw(new Canvas(screen));
		return screen;
	}

	/** The drawn pixel at (x, y) of the map view is page's tile (col, row), give or take the JPEG's loss. */
	static void assertShows(MapPDFActivity viewer, int x, int y, int page, int col, int row) {
		// Each channel must lie within 29 of the painted value. Page 0 tile 1_1 wants rgb(0, 255,
		// 255), so a pixel reading rgb(10, 240, 250) still passes.
		int seen = drawn(viewer).getPixel(x, y), want = colour(page, col, row);
		assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(seen) + ", not page " + page + " tile " + col + "_" + row,
				Math.abs(Color.red(seen) - Color.red(want)) < 30 && Math.abs(Color.green(seen) - Color.green(want)) < 30
				&& Math.abs(Color.blue(seen) - Color.blue(want)) < 30);
	}

	static void assertLabels(MapPDFActivity viewer, String label, boolean previous, boolean next) {
		// The same page label is expected both in the top bar and in the bottom bar.
		assertEquals(label, ((TextView) viewer.findViewById(R.id.toptextview)).getText().toString());
		assertEquals(label, ((TextView) viewer.findViewById(R.id.textview)).getText().toString());
		// isShown also requires every ancestor to be visible, so a hidden bar counts as its
		// buttons not shown.
		assertEquals(previous, viewer.findViewById(R.id.previous).isShown());
		assertEquals(next, viewer.findViewById(R.id.next).isShown());
	}

	static void click(MapPDFActivity viewer, int id) {
		// This check makes a click on a hidden button fail the test instead of passing quietly
		// through performClick.
		assertTrue(viewer.findViewById(id).isShown());
		viewer.findViewById(id).performClick();
		settle(viewer);
	}

	static void touch(View view, int action, long down, long at) {
		// Every event lands at (100, 100) in the view with no meta state. down is the gesture's
		// start time and at is this event's own time.
		MotionEvent event = MotionEvent.obtain(down, at, action, 100, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** One tap, then the double-tap timeout passes; with twice, a second tap follows 100 ms later. */
	static void tap(MapPDFActivity viewer, boolean twice) {
		View map = viewer.findViewById(R.id.scrollView);
		long t = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, t, t);
		// The up comes 50 ms after the down, short enough to count as a tap rather than a long
		// press.
		touch(map, MotionEvent.ACTION_UP, t, t + 50);
		if (twice) {
			touch(map, MotionEvent.ACTION_DOWN, t + 100, t + 100);
			touch(map, MotionEvent.ACTION_UP, t + 100, t + 150);
		}
		// Advancing 500 ms takes the clock past the platform's double-tap timeout, so a single tap
		// is delivered as confirmed before settle runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle(viewer);
	}

	static String nextScreen() {
		// Each call removes one intent from the application's queue of started activities. It
		// throws if no activity was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void pagesThroughTheMapAndGoesToTheList() throws Exception {
		writeMap("Bangkok", "metro", 3);
		MapPDFActivity viewer = open("metro");
		assertLabels(viewer, "Page 1 of 3", false, true);
		// With 256-px tiles, pixel 10,10 falls in tile 0_0 and pixel 300,300 falls in tile 1_1
		// while the page is unscaled at the top left.
		assertShows(viewer, 10, 10, 0, 0, 0);
		assertShows(viewer, 300, 300, 0, 1, 1);
		click(viewer, R.id.next);
		assertLabels(viewer, "Page 2 of 3", true, true);
		assertShows(viewer, 10, 10, 1, 0, 0);
		click(viewer, R.id.next);
		assertLabels(viewer, "Page 3 of 3", true, false);
		assertShows(viewer, 300, 300, 2, 1, 1);
		click(viewer, R.id.previous);
		click(viewer, R.id.previous);
		assertLabels(viewer, "Page 1 of 3", false, true);
		assertShows(viewer, 10, 10, 0, 0, 0);
		// The add button leaves for the map list and closes the viewer.
		click(viewer, R.id.add);
		assertEquals(MapListActivity.class.getName(), nextScreen());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void tapsZoomRotateAndTheBackKey() throws Exception {
		writeMap("Bangkok", "metro", 2);
		MapPDFActivity viewer = open("metro");
		View top = viewer.findViewById(R.id.topbar), bottom = viewer.findViewById(R.id.bottombar);
		tap(viewer, false);
		assertFalse(top.isShown() || bottom.isShown());
		tap(viewer, false);
		assertTrue(top.isShown() && bottom.isShown());

		// 320 x 414 view: a double tap zooms 2x about its middle, the next one back
		assertShows(viewer, 315, 409, 0, 1, 1);
		tap(viewer, true);
		// Zooming 2x about the middle (160, 207) moves view x 315 to 160 + 155 / 2 = 237.5 and y
		// 409 to 207 + 202 / 2 = 308. That point lies in column 0 and row 1, so tile 0_1 shows.
		assertShows(viewer, 315, 409, 0, 0, 1);
		// A double tap zooms but does not toggle the bars the way a single tap does.
		assertTrue(top.isShown());
		tap(viewer, true);
		assertShows(viewer, 315, 409, 0, 1, 1);
		// a quarter turn clockwise brings the page's bottom left to the top left
		click(viewer, R.id.rotate);
		assertShows(viewer, 10, 10, 0, 0, 1);

		// The back key, like the add button, opens the map list and finishes the viewer.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MapListActivity.class.getName(), nextScreen());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void adsAndRemoveAdsOnlyOnTheFreeVersion() throws Exception {
		// No map is written here; only the ad views are checked, with the version the test base
		// leaves.
		MapPDFActivity viewer = open("metro");
		assertTrue(viewer.findViewById(R.id.ad2).isShown());
		click(viewer, R.id.Map_no_adds);
		// The remove-ads button sends the user to the map packs screen.
		assertEquals(MapPacksActivity.class.getName(), nextScreen());

		// Version 1 is stored before a new viewer opens, because the check relies on the viewer
		// reading it when it is created.
		AppSettings.setCurrentVersion(viewer, 1);
		viewer = open("metro");
		assertFalse(viewer.findViewById(R.id.ad2).isShown() || viewer.findViewById(R.id.Map_no_adds).isShown());
	}
}
