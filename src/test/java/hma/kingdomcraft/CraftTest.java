/*
 * Drives the Craft activity end to end under Robolectric. The runes are saved first and the screen
 * is opened from the main menu's intent. A purchase is made through the confirm dialog and checked
 * both on screen and in storage. The result is then handed back to App, which updates the shared
 * CraftToolbar and sends achievements. The time-gated third achievement and the armor's effect on
 * damage are checked last.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import hma.kingdomcraft.creatures.Human;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import robohost.Host;

/** Job 27: the Craft screen started from the main menu, its purchases, and App's handling of its result. */
@RunWith(RobolectricTestRunner.class)
public class CraftTest {
	/**
	 * Set by each test and stopped after it, so a failing test still releases the host.
	 */
	private Host host;

	@After
	public void stop() {
		host.stop();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void craftBuysAnUpgradeAndAppSendsAchievementsAndReloads() throws Exception {
		// The Craft screen reads runes from what craftSave stores, so they are saved before it is
		// opened.
		host = SideScreensTest.start();
		App app = host.app;
		CraftToolbar craft = host.util.craft;
		craft.runeAir = 3;
		craft.runeEarth = 5;
		craft.runeFire = 4;
		craft.craftSave(app);

		SideScreensTest.tapItem(host, "Craft");
		// The intent the menu started for a result is reused later to return the result to App.
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		AppCraft screen = Robolectric.buildActivity(AppCraft.class, intent).setup().get();
		assertEquals("3", text(screen.getWindow().getDecorView(), R.id.txtAir));
		assertEquals("5", text(screen.getWindow().getDecorView(), R.id.txtEarth));
		assertEquals("4", text(screen.getWindow().getDecorView(), R.id.txtFire));

		ListView list = screen.getListView();
		assertEquals(11, list.getAdapter().getCount());
		// Lays out the rows so getChildAt can reach them.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("Archer Armor", text(row, R.id.CraftName));
		assertEquals(5, ((ViewGroup) row.findViewById(R.id.layPurchased)).getChildCount());
		assertEquals("Purchase", text(row, R.id.txtPurchase));
		// Peasant Speed costs 4 air: no dialog.
		assertEquals("Peasant Speed", text(list.getChildAt(5), R.id.CraftName));
		shadowOf(list).performItemClick(5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertEquals("Peasant Armor", text(list.getChildAt(4), R.id.CraftName));
		shadowOf(list).performItemClick(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the UI work posted by the dialog's button before the counters are read.
		ShadowLooper.idleMainLooper();
		// The armor took 1 air, 2 earth and 3 fire: 3-1, 5-2 and 4-3 leave 2, 3 and 1.
		assertEquals("2", text(screen.getWindow().getDecorView(), R.id.txtAir));
		assertEquals("3", text(screen.getWindow().getDecorView(), R.id.txtEarth));
		assertEquals("1", text(screen.getWindow().getDecorView(), R.id.txtFire));
		assertEquals("2", text(list.getChildAt(4), R.id.txtAir)); // the next level costs more
		// A fresh CraftToolbar reads from storage, which proves the purchase was saved and not
		// only shown.
		CraftToolbar saved = new CraftToolbar(app);
		assertEquals(1, saved.craftItems.get("Peasant Armor").purchase);
		assertEquals(2, saved.runeAir);
		assertTrue(app.getFileStreamPath("data.code").length() > 0);

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(1, result.getIntExtra(AppCraft.EXTRA_NEW_CRAFT, 0));
		// Hands the activity's result to App as if the system had returned it.
		shadowOf(app).receiveResult(intent, shadowOf(screen).getResultCode(), result);

		assertEquals(1, host.util.craft.craftItems.get("Peasant Armor").purchase);
		assertEquals(3, host.util.craft.runeEarth);
		assertTrue(Games.Achievements.unlocked.get(app.getString(R.string.achievement_your_first_craft)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get(app.getString(R.string.achievement_intermediate_collector)));
		// The third achievement waits for the end of the 30 s window, then goes out in the game loop.
		String master = app.getString(R.string.achievement_master_crafter);
		assertFalse(Games.Achievements.steps.containsKey(master));
		Field sent = Util.class.getDeclaredField("achievementLastSent");
		sent.setAccessible(true);
		// Moving the last send time back 31 s puts it outside the 30 s window without waiting.
		sent.setLong(host.util, sent.getLong(host.util) - 31000);
		GameModesTest.newGame(host, "Free Play");
		host.frames(2);
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get(master));

		// The armor bought takes a tenth off a peasant's damage.
		Human h = host.util.humans.get(0);
		h.addDamage(host.util, null, 0.5f);
		// A tenth off 0.5 is 0.45, so a peasant at full health 1 is left at 0.55.
		assertEquals(0.55f, h.health, 0.0001f);
	}

	@Test
	public void aRowAtItsLimitIsNotSoldAgain() throws Exception {
		host = SideScreensTest.start();
		CraftToolbar craft = host.util.craft;
		craft.runeAir = craft.runeEarth = craft.runeFire = 100;
		craft.craftItems.get("Peasant Speed").purchase = 3;
		// The cost is recomputed after purchase is changed by hand, as a purchase would.
		craft.craftItems.get("Peasant Speed").calcCost();
		craft.craftSave(host.app);
		AppCraft screen = Robolectric.buildActivity(AppCraft.class).setup().get();
		// Row 5 gives no dialog even with 100 of each rune.
		shadowOf(screen.getListView()).performItemClick(5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
