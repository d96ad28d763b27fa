package com.ixnonix.android.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixnonix.android.AppTestBase;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The map-pack sync rules of ResponseParser against the service stand-in. */
public class ResponseParserTest extends AppTestBase {

	static final String MAPS = "http://localhost:8765/maps/Bangkok/";

	/**
	 * Reads the sync index stored in DB000 for the city id.
	 */
	static long storedSyncIndex(int city) {
		DBConnector db = new DBConnector(null).open();
		long index = db.fetchSyncIndex(city);
		db.close();
		return index;
	}

	/** A full fetch inserts LITE packs up to the city limit, PRO and UNLIMITED all; each stores the city's index. */
	@Test
	public void fullFetchInsertsPacksPerVersionAndStoresSyncIndex() {
		Context app = RuntimeEnvironment.getApplication();
		// Each pair is a version and the number of Bangkok packs it should insert: 0 (LITE) stops
		// at 3, while 1 and 2 take all 4.
		int[][] versionAndPacks = { { 0, 3 }, { 1, 4 }, { 2, 4 } };
		for (int[] v : versionAndPacks) {
			// Each version starts from an empty DB001 and a zero index, so both the count and the
			// index come from this fetch alone.
			dbExec("delete from DB001");
			dbExec("update DB000 set SyncIndex = 0");
			AppSettings.setCurrentVersion(app, v[0]);
			assertEquals(1, new ResponseParser(app).getResponseFromApiService(1, true, 0L, "Bangkok"));
			assertEquals("version " + v[0], "" + v[1], dbValue("select count(*) from DB001 where CID = 1 and CN = 'Bangkok'"));
			// 1330000400 is the highest ChangeIndex of Bangkok's packs, which MapPackService sends
			// as the sync index.
			assertEquals(1330000400L, storedSyncIndex(1));
		}
		// Nothing changed since the index: no data, yet the index is stored.
		dbExec("update DB000 set SyncIndex = 0");
		// The service sends only packs with a ChangeIndex above the given index. At the highest
		// one, Data is empty and 0 comes back.
		assertEquals(0, new ResponseParser(app).getResponseFromApiService(1, false, 1330000400L, "Bangkok"));
		assertEquals(1330000400L, storedSyncIndex(1));
		// The service does not know the city: nothing stored.
		assertEquals(0, new ResponseParser(app).getResponseFromApiService(9, true, 0L, "Nowhere"));
		// These are still the 4 rows left by the version 2 pass.
		assertEquals("4", dbValue("select count(*) from DB001"));
	}

	/** A known URL is updated rather than inserted; a partial fetch updates or inserts by DownloadableMapsID. */
	@Test
	public void knownUrlAndPartialFetchUpdateInsteadOfDuplicating() {
		Context app = RuntimeEnvironment.getApplication();
		AppSettings.setCurrentVersion(app, 1);
		// Only FP ties this row to a fetched pack. The fetch must update it rather than add a
		// second row.
		dbExec("insert into DB001 (ID, CID, DownloadableMapsID, CN, SN, LN, FP) values (1, 1, 0, 'Bangkok', 'Old metro', '', '" + MAPS + "bangkok_metro.pdf')");
		new ResponseParser(app).getResponseFromApiService(1, true, 0L, "Bangkok");
		assertEquals("1", dbValue("select count(*) from DB001 where FP = '" + MAPS + "bangkok_metro.pdf'"));
		assertEquals("Bangkok Metro Map", dbValue("select SN from DB001 where FP = '" + MAPS + "bangkok_metro.pdf'"));
		// The known row plus 3 new ones.
		assertEquals("4", dbValue("select count(*) from DB001"));

		// Packs 103 (index 1330000300) and 104 (1330000400) changed after 1330000250; 102 (1330000200) did not.
		dbExec("update DB001 set SN = 'Stale' where DownloadableMapsID in (102, 103)");
		dbExec("delete from DB001 where DownloadableMapsID = 104");
		// 1 comes back because packs 103 and 104 were sent: 103 is updated in place and 104 is
		// inserted again.
		assertEquals(1, new ResponseParser(app).getResponseFromApiService(1, false, 1330000250L, "Bangkok"));
		assertEquals("Bangkok River Boat Map", dbValue("select SN from DB001 where DownloadableMapsID = 103"));
		assertEquals("Bangkok Bus Routes Map", dbValue("select SN from DB001 where DownloadableMapsID = 104"));
		// 102 was not sent, so its stale name stays.
		assertEquals("Stale", dbValue("select SN from DB001 where DownloadableMapsID = 102"));
		assertEquals("4", dbValue("select count(*) from DB001"));
	}
}
