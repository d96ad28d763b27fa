package com.ixnonix.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.LondonApplication;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class DownloadServiceTest extends AppTestBase {

	/** The map set in AppSettings is downloaded, tiled and recorded, its pages published. */
	@Test
	public void downloadsTilesAndRecordsTheMap() throws Exception {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		// A one-element array, because the lambda can't assign a local. It keeps the highest
		// appTotalPages seen over all the polls.
		int[] pagesSeen = { 0 };
		// MapPackService serves this from its maps/Bangkok folder, so these tests need it running
		// on its default port 8765.
		download(app, "http://localhost:8765/maps/Bangkok/bangkok_metro.pdf", "Bangkok",
				() -> pagesSeen[0] = Math.max(pagesSeen[0], app.appTotalPages));
		assertEquals(1, app.appDownloadResult);
		assertEquals("total pages published", 3, pagesSeen[0]);
		File city = new File(app.AppFolderPath + "Bangkok");
		assertTiles(new File(city, "bangkok_metro"), 3);
		assertEquals(Arrays.asList("0", "1", "2"), pdfDetailPages("bangkok_metro"));
		assertFalse("pdf kept after tiling", new File(city, "bangkok_metro.pdf").exists());
	}

	/** A failed download publishes its status code and leaves no file, folder or pdf_details row. */
	@Test
	public void failedDownloadGivesItsCodeAndLeavesNothingBehind() {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		// Each case is the URL, the city folder name and the expected appDownloadResult, which is
		// parsed at the assertion.
		String[][] cases = {
				{ "http://localhost:8765/maps/Bangkok/bangkok_bus_routes.pdf", "Bangkok", "7" }, // missing on the server
				{ "http://localhost:8765/maps/ChiangMai/chiangmai_night_bazaar.txt", "Chiang Mai", "10" }, // not a PDF
				{ "http://localhost:1/x.pdf", "Bangkok", "3" }, // nothing listens
				{ "maps/x.pdf", "Bangkok", "4" }, // not a URL
				{ "http://localhost:8765/maps/Bangkok/bangkok_damaged.pdf", "Bangkok", "6" }, // a PDF that can't be opened
		};
		for (String[] c : cases) {
			download(app, c[0], c[1], () -> {});
			// The pdf's path without .pdf, which is also the folder its tiles would go in. "Chiang
			// Mai" keeps its space.
			String file = app.AppFolderPath + c[1] + "/" + app.extractPdfName(c[0]).replace(".pdf", "");
			// The URL is the message, so a failure names its case.
			assertEquals(c[0], Integer.parseInt(c[2]), app.appDownloadResult);
			assertFalse(c[0], new File(file + ".pdf").exists());
			assertFalse(c[0], new File(file).exists());
			assertTrue(c[0], pdfDetailPages(app.extractPdfName(c[0]).replace(".pdf", "")).isEmpty());
		}
	}

	/** A page of whole tiles (phuket_town.pdf is 512 x 768 points) is cut into 2 x 3 tiles. */
	@Test
	public void pageOfWholeTilesIsCut() {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		// 2 x 3 whole tiles over 512 x 768 points makes each tile 256 x 256 points, so page0 holds
		// exactly 6 files and none for a cut edge.
		download(app, "http://localhost:8765/maps/Phuket/phuket_town.pdf", "Phuket", () -> {});
		assertEquals(1, app.appDownloadResult);
		assertEquals(Arrays.asList("0"), pdfDetailPages("phuket_town"));
		assertEquals(6, new File(app.AppFolderPath + "Phuket/phuket_town/page0").list().length);
	}

	/** A tile that can't be saved fails the download: no page is recorded, no pdf kept. */
	@Test
	public void tileThatCannotBeSavedFailsTheDownload() {
		LondonApplication app = (LondonApplication) RuntimeEnvironment.getApplication();
		// This must run before the download. The folder sits where the first tile of page 0 is
		// written, so that write fails.
		new File(app.AppFolderPath + "Bangkok/bangkok_metro/page0/bitmap_0_0.jpg").mkdirs(); // a folder in the tile's place
		download(app, "http://localhost:8765/maps/Bangkok/bangkok_metro.pdf", "Bangkok", () -> {});
		assertEquals(5, app.appDownloadResult);
		assertTrue(pdfDetailPages("bangkok_metro").isEmpty());
		assertFalse(new File(app.AppFolderPath + "Bangkok/bangkok_metro.pdf").exists());
	}

	/**
	 * Sets the download as MapListActivity's "Download and save" Yes does, starts the service as
	 * Android would and, once it stops itself, ends it. watch runs while it works.
	 */
	private static void download(LondonApplication app, String url, String city, Runnable watch) {
		AppSettings.setDownloadFileName(app, app.extractPdfName(url).replace(".pdf", ""));
		AppSettings.setDownloadFileCity(app, app.AppFolderPath + city + "/");
		AppSettings.setDownloadFileURL(app, url);
		ServiceController<DownloadService> service = Robolectric
				.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
		// Polls until the service calls stopSelf. watch runs on each poll, so it sees values set
		// mid-download.
		waitFor(() -> {
			watch.run();
			return shadowOf(service.get()).isStoppedBySelf();
		});
		service.destroy();
	}
}
