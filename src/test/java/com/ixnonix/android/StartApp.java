package com.ixnonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.ixnonix.android.transportmapbangkok.Splash;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test): launches Splash as Android's launcher would, builds
 * each activity the app starts, and prints what each screen shows until the app settles.
 * Run with: mvn -q test -Dtest=StartApp [-Dqualifiers=xlarge]
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		String qualifiers = System.getProperty("qualifiers");
		// Set before Splash is built, so its resources are picked for these qualifiers.
		if (qualifiers != null && !qualifiers.isEmpty())
			RuntimeEnvironment.setQualifiers(qualifiers);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		String shown = "";
		Dialog dialog = null;
		long lastChange = System.currentTimeMillis();
		// The splash works for a while (download, tiles) before anything changes on screen.
		while (System.currentTimeMillis() - lastChange < (screen instanceof Splash && dialog == null ? 120000 : 5000)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Each activity the app starts is built and becomes the screen watched.
			Activity next = startNextActivity();
			if (next != null)
				screen = next;
			List<String> texts = visibleTexts(screen.getWindow().getDecorView());
			String now = screen.getClass().getSimpleName() + ": " + String.join(" | ", texts);
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
				lastChange = System.currentTimeMillis();
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			// Compared with the last one seen so each dialog is printed once; a new dialog also
			// restarts the quiet spell.
			if (latest != null && latest != dialog && latest.isShowing()) {
				dialog = latest;
				if (latest instanceof AlertDialog)
					System.out.println("Dialog: " + shadowOf((AlertDialog) latest).getTitle() + " - " + shadowOf((AlertDialog) latest).getMessage());
				lastChange = System.currentTimeMillis();
			}
		}
	}
}
