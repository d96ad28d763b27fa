package com.ixnonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

	public static final String DB_DIR = "/data/data/com.ixnonix.android.transportmapbangkok";
	static final int SERVICE_PORT = 8765;
	private static Process service;

	@BeforeClass
	public static void prepareDevice() throws Exception {
		new File(DB_DIR).mkdirs();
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
		for (String suffix : new String[] { "", "-journal", "-wal", "-shm" })
			new File(DB_DIR, "MapPacks.db" + suffix).delete();
	}

	/** Starts stubs/mappack-service unless something already answers on its port. */
	public static synchronized void startService() throws Exception {
		if (service != null || portOpen())
			return;
		String java = System.getProperty("java.home") + "/bin/java";
		service = new ProcessBuilder(java, "stubs/mappack-service/MapPackService.java", "" + SERVICE_PORT)
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening"))
			;
		if (line == null)
			throw new IllegalStateException("map-pack service did not start");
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
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Builds the activity the app last asked for, as Android would, or returns null. */
	public static Activity startNextActivity() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a person sees on the screen, top to bottom. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (!view.isShown())
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
