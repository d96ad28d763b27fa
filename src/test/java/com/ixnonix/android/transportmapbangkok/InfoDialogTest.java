/*
 * Builds the info dialog from an intent whose "info" extra holds its text, checks what it shows,
 * then clicks close and checks that the activity is finishing.
 */
package com.ixnonix.android.transportmapbangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixnonix.android.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The info dialog shows the text it is given; close ends it. */
public class InfoDialogTest extends AppTestBase {

	@Test
	public void showsItsTextAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDialog.class).putExtra("info", "Pro adds 3 cities.");
		// setup() runs the activity up to resumed, so its views exist before they are searched.
		InfoDialog dialog = Robolectric.buildActivity(InfoDialog.class, intent).setup().get();
		// The whole joined string is compared, so both the texts and their order must match.
		assertEquals("[Pro adds 3 cities., Close]", visibleTexts(dialog.findViewById(android.R.id.content)).toString());
		dialog.findViewById(R.id.close).performClick();
		assertTrue(dialog.isFinishing());
	}
}
