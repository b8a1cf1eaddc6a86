/*
 * Robolectric tests of in-app billing set up by PPYBillingManager. They check which billing class
 * the config picks, and how Google and Amazon purchases are verified with the game server,
 * reported to the script and retried after a failure. Results are read from the engine's
 * onBillingFinished calls, and the server log shows which verification requests went out. tearDown
 * destroys billing, resets the IabHelper and PurchasingManager test state, and restores the static
 * package name and config.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalvedex.base.BaseConfig;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.billing3.IabHelper;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.game.external.AppLauncher;
import com.jalvedex.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPYBillingTest {
	private final AppLauncher launcher = new AppLauncher();
	private CanvasActivity game;
	private List<String> results;

	/** What reached the script through the game screen, as "ok productId transactionOrError payload". */
	private List<String> results() {
		// Rebuilt from the engine on each call and kept in the field, so waitResults can assert on
		// the last list read.
		results = new ArrayList<String>();
		for (GameEngine.Call c : AppLauncher.findAll(game.engine, "call onBillingFinished")) {
			results.add(c.args[0] + " " + c.args[1] + " " + c.args[2] + " " + c.args[3]);
		}
		return results;
	}

	@After
	public void tearDown() throws Exception {
		PPYBillingManager.destroy();
		launcher.stop();
		IabHelper.resetForTest();
		PurchasingManager.resetForTest();
		Application app = RuntimeEnvironment.getApplication();
		RR.PACKAGE_NAME = app.getPackageName();
		EngineConfig.initialize(app);
		EngineConfig.isAmazon = false;
		BaseConfig.IN_APP_BILLING = true;
	}

	/** The app's context with these lines added to its game.config. */
	private static Context config(String lines) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A temp zip acts as an APK. Added as an asset path, its "assets/game.config" entry is
		// read as game.config.
		File apk = File.createTempFile("config", ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/game.config"));
		// The app's own config comes first and the extra lines follow after a newline.
		zip.write((IOUtils.stringFromStream(app.getAssets().open("game.config")) + "\n" + lines).getBytes("UTF-8"));
		zip.close();
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is overridden; everything else goes to the application.
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	/** Billing as the login sets it up with this config. */
	private static PPYBilling15 login(String lines) throws Exception {
		Context c = config(lines);
		EngineConfig.initialize(c);
		// destroy comes before initialize, so a new billing object is built from this config.
		PPYBillingManager.destroy();
		PPYBillingManager.initialize(c);
		return PPYBillingManager.getBilling();
	}

	private void waitResults(final int n) throws Exception {
		// Polls until at least n results arrive, then asserts exactly n, so any extra answer fails
		// the test.
		AppLauncher.waitFor(20000, () -> results().size() >= n);
		assertEquals(results.toString(), n, results.size());
	}

	private boolean received(String what) {
		return launcher.server.received().toString().contains(what);
	}

	private static int stored() {
		// The database is per uid of the logged-in session and is closed in finally. The count is
		// the Amazon purchases still stored.
		PPYPurchaseDatabase db = new PPYPurchaseDatabase(EngineManager.getGameSession().getUID());
		try {
			return db.getAmazonFromDB().length;
		} finally {
			db.close();
		}
	}

	@Test
	public void configChoosesBilling() throws Exception {
		game = launcher.start();
		// isAmazon=1 picks PPYBillingAmazon, an unchanged config picks PPYBilling, and iab=0 falls
		// back to the base PPYBilling15.
		assertEquals(PPYBillingAmazon.class, login("isAmazon=1").getClass());
		assertEquals(PPYBilling.class, login("").getClass());
		PPYBilling15 fallback = login("iab=0");
		assertEquals(PPYBilling15.class, fallback.getClass());
		fallback.purchase(game, game, "gem", "p1");
		// The fallback answers a purchase at once with 0, the product, the error text and the
		// payload.
		assertEquals("[0 gem In-app billing is not supported p1]", results().toString());
	}

	@Test
	public void googlePurchaseIsVerifiedConsumedAndReported() throws Exception {
		game = launcher.start();
		PPYBilling15 billing = PPYBillingManager.getBilling();
		// The store now reports "gem" as paid, so the purchase goes on to verification.
		IabHelper.markPaidForTest("gem");
		billing.purchase(game, game, "gem", "p1");
		waitResults(1);
		// The transaction id has the form "GPA.local-" followed by digits.
		assertTrue(results.get(0), results.get(0).matches("1 gem GPA\\.local-\\d+ p1"));
		assertTrue(received("GET /social/google_iab_verify x="));
		// the store's result comes back through the game screen
		shadowOf(game).callOnActivityResult(PPYBilling.RC_REQUEST, Activity.RESULT_OK, new Intent());
		// The store's result is delivered through the game screen first. handleActivityResult then
		// returns false for the same request code.
		assertFalse(billing.handleActivityResult(PPYBilling.RC_REQUEST, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void googleFailuresAreReportedAndOwnedPurchasesVerifiedAgain() throws Exception {
		game = launcher.start();
		PPYBilling15 billing = PPYBillingManager.getBilling();
		// p1 is bought before "gem" is marked paid, so result 0 is "not paid".
		billing.purchase(game, game, "gem", "p1");
		IabHelper.markPaidForTest("gem");
		// A single 500 from verification turns p2 into result 1, "0  Transaction error null", with
		// an empty product. initPurchaseDB below then verifies the owned gem again as result 2.
		launcher.server.failNext("google_iab_verify", 1, 500);
		billing.purchase(game, game, "gem", "p2");
		waitResults(2);
		billing.initPurchaseDB(EngineManager.getGameSession().getUID());
		waitResults(3);
		IabHelper.markPaidForTest("coin");
		// With another package name the coin purchase is refused as result 3. After the name is
		// restored, the next billing's register finds the coin still owned and verifies it as
		// result 4.
		RR.PACKAGE_NAME = "other.game";
		billing.purchase(game, game, "coin", "p3");
		waitResults(4);
		RR.PACKAGE_NAME = game.getPackageName();
		// the next login's billing finds the coin still owned
		PPYBillingManager.destroy();
		PPYBillingManager.initialize(EngineManager.getApplicationContext());
		PPYBillingManager.getBilling().register(game);
		waitResults(5);
		assertTrue(results.get(0), results.get(0).startsWith("0 ") && results.get(0).contains("not paid"));
		assertEquals("0  Transaction error null", results.get(1));
		assertTrue(results.get(2), results.get(2).matches("1 gem GPA\\.local-\\d+ p2"));
		assertEquals("0 coin purchase of another package p3", results.get(3));
		assertTrue(results.get(4), results.get(4).matches("1 coin GPA\\.local-\\d+ p3"));
	}

	@Test
	public void googleVerificationGoesOverPotpWithIabPotp() throws Exception {
		game = launcher.start();
		// With iab_potp=1 the server logs a POTP message for google_iab_verify and no HTTP
		// request.
		EngineConfig.CONFIG.put("iab_potp", "1");
		IabHelper.markPaidForTest("gem");
		PPYBillingManager.getBilling().purchase(game, game, "gem", "p1");
		assertTrue(AppLauncher.waitFor(20000, () -> received("POTP 173 [173, 100, -1, google_iab_verify, ")));
		assertFalse(received("/social/google_iab_verify"));
	}

	@Test
	public void amazonPurchaseIsVerifiedReportedAndDeleted() throws Exception {
		game = launcher.start();
		PPYBilling15 billing = login("isAmazon=1");
		// The database is opened for the uid first, so the purchase stays stored until it is
		// verified.
		billing.initPurchaseDB(EngineManager.getGameSession().getUID());
		PurchasingManager.markPaidForTest("gem");
		billing.purchase(game, game, "gem", "p1");
		waitResults(1);
		// The transaction is a 36-character id of hex digits and dashes.
		assertTrue(results.get(0), results.get(0).matches("1 gem [-0-9a-f]{36} 1"));
		assertTrue(received("GET /social/amazonIapValidate x="));
		// A verified Amazon purchase is deleted from the database.
		assertEquals(0, stored());
	}

	@Test
	public void amazonFailuresAreReportedAndUnverifiedSentAgainAtLogin() throws Exception {
		game = launcher.start();
		PPYBilling15 billing = login("isAmazon=1");
		billing.initPurchaseDB(EngineManager.getGameSession().getUID());
		// p1 is bought before "gem" is marked paid, so it gives "Purchase not completed".
		billing.purchase(game, game, "gem", "p1");
		PurchasingManager.markPaidForTest("gem");
		// The failed validation leaves p2 stored. The next initPurchaseDB sends it again, it
		// succeeds, and the row is deleted.
		launcher.server.failNext("amazonIapValidate", 1, 500);
		billing.purchase(game, game, "gem", "p2");
		waitResults(2);
		assertEquals(1, stored());
		billing.initPurchaseDB(EngineManager.getGameSession().getUID());
		waitResults(3);
		assertEquals(0, stored());
		assertEquals("[0 gem Purchase not completed null, 0  Transaction error null]", results.subList(0, 2).toString());
		assertTrue(results.get(2), results.get(2).startsWith("1 gem "));
	}
}
