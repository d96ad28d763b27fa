package com.ixnonix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnonix.android.transportmapbangkok.DBConnector;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the host's part for the tests and the start command: starts the map-pack service
 * stand-in once, makes the app's database folder as a device would, and gives each test a fresh
 * copy of the bundled database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The app's database path on a device; Robolectric uses the host file system, so it must be
	 * made.
	 */
	public static final String DB_DIR = "/data/data/com.ixnonix.android.transportmapbangkok";
	static final int SERVICE_PORT = 8765;
	private static Process service;

	@BeforeClass
	public static void prepareDevice() throws Exception {
		new File(DB_DIR).mkdirs();
		// A database left by an earlier run is removed before the first test.
		deleteDatabase();
		startService();
	}

	/** A device's storage is mounted; Robolectric's starts out removed. */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void freshDatabase() {
		deleteDatabase();
	}

	static void deleteDatabase() {
		// SQLite's side files go too, or a fresh database could be opened with old journal state.
		for (String suffix : new String[] { "", "-journal", "-wal", "-shm" })
			new File(DB_DIR, "MapPacks.db" + suffix).delete();
	}

	/** Starts stubs/mappack-service unless something already answers on its port. */
	public static synchronized void startService() throws Exception {
		// A service already listening, from another test class or started by hand, is reused.
		if (service != null || portOpen())
			return;
		String java = System.getProperty("java.home") + "/bin/java";
		// The java launcher runs the single source file directly; the path is relative, so the
		// working directory must be the project root.
		service = new ProcessBuilder(java, "stubs/mappack-service/MapPackService.java", "" + SERVICE_PORT)
				.redirectErrorStream(true).start();
		// The child process is stopped when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
		String line;
		// Blocks until the stub prints a line with "listening"; end of output means it exited
		// first.
		while ((line = out.readLine()) != null && !line.contains("listening"))
			;
		if (line == null)
			throw new IllegalStateException("map-pack service did not start");
		// It logs each request: keep reading, so a full pipe never stops it.
		Thread drain = new Thread(() -> out.lines().count());
		drain.setDaemon(true);
		drain.start();
	}

	private static boolean portOpen() {
		try (Socket s = new Socket("localhost", SERVICE_PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds; background threads are real. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// idleFor advances the clock and runs posted tasks; the sleep gives real background
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The first column of the query's first row in the app's database, or null. */
	public static String dbValue(String sql) {
		// OPEN_READWRITE only opens a database the app has already created.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_DIR + "/MapPacks.db", null, SQLiteDatabase.OPEN_READWRITE);
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/** Runs a statement on the app's database. */
	public static void dbExec(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_DIR + "/MapPacks.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}

	/** Builds the activity the app last asked for, as Android would, or returns null. */
	public static Activity startNextActivity() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs the activity through create, start and resume, as a launch would.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a person sees on the screen, top to bottom. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// isShown also checks the ancestors, so a hidden group's texts are skipped; empty texts
		// are left out.
		if (!view.isShown())
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/**
	 * Asserts that each of the map's pages (the service's maps are 600 x 800 points) is cut into
	 * 256-pixel tiles bitmap_<col>_<row>.jpg, 3 columns by 4 rows, and that a tile shows a drawing.
	 */
	public static void assertTiles(File mapFolder, int pages) throws Exception {
		for (int page = 0; page < pages; page++)
			for (int col = 0; col < 3; col++)
				for (int row = 0; row < 4; row++)
					assertTrue("page" + page + " tile " + col + "_" + row,
							new File(mapFolder, "page" + page + "/bitmap_" + col + "_" + row + ".jpg").isFile());
		BufferedImage tile = ImageIO.read(new File(mapFolder, "page0/bitmap_0_0.jpg"));
		// Sums of red, green and blue run 0 to 765; a spread over 200 means the tile is not one
		// flat colour.
		int darkest = 255 * 3, lightest = 0;
		for (int y = 0; y < tile.getHeight(); y++)
			for (int x = 0; x < tile.getWidth(); x++) {
				int rgb = tile.getRGB(x, y), sum = (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
				darkest = Math.min(darkest, sum);
				lightest = Math.max(lightest, sum);
			}
		assertTrue("tile is blank", lightest - darkest > 200);
	}

	/** The page numbers recorded in pdf_details for the map, in order. */
	public static List<String> pdfDetailPages(String pdfName) {
		List<String> pages = new ArrayList<String>();
		DBConnector db = new DBConnector(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.fetchvalue("select page from pdf_details where pdf_name = '" + pdfName + "' order by page");
		while (c.moveToNext())
			pages.add(c.getString(0));
		c.close();
		db.close();
		return pages;
	}
}
