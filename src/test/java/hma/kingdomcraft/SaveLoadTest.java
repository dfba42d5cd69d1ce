/*
 * Exercises saving and loading through the real list activities. openList taps a main-menu label,
 * catches the activity App started for a result, and builds it with Robolectric; the test then
 * clicks in it and hands each result back by hand. Each test records the world with
 * GameModesTest.world and restarts the host, so only files carry the game over, then loads and
 * compares.
 */
package hma.kingdomcraft;

import static hma.kingdomcraft.GameModesTest.loading;
import static hma.kingdomcraft.GameModesTest.newGame;
import static hma.kingdomcraft.GameModesTest.pick;
import static hma.kingdomcraft.GameModesTest.play;
import static hma.kingdomcraft.GameModesTest.start;
import static hma.kingdomcraft.GameModesTest.world;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import robohost.Host;

/** Save Game, Load Game and autosave, each on a played map, checked by a restart and a load. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	Host host;
	Intent request; // App's intent for AppSaveLoad

	@After
	public void stop() {
		host.stop();
	}

	File file(String name) {
		return host.app.getFileStreamPath(name);
	}

	List<String> saves() {
		List<String> saves = new ArrayList<>();
		// Save files start with "sav." and each save is a .bin and .xml pair; the list is sorted
		// so comparisons do not depend on file order.
		for (String f : host.app.fileList()) if (f.startsWith("sav.")) saves.add(f);
		Collections.sort(saves);
		return saves;
	}

	/** Main menu "Save Game" or "Load Game": App starts AppSaveLoad for a result. */
	AppSaveLoad openList(String label) throws Exception {
		pick(host, label);
		// The intent is kept so the list's result can later be matched to App's own request.
		request = shadowOf(host.app).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AppSaveLoad.class, request).setup().get();
	}

	static List<String> items(AppSaveLoad list) {
		String[] items = new String[list.getListView().getCount()];
		// Reads the labels shown in the list view, in display order.
		for (int i = 0; i < items.length; i++) items[i] = (String) list.getListView().getItemAtPosition(i);
		return Arrays.asList(items);
	}

	/** The list's result (canceled if it did not finish with one) goes back to App.onActivityResult. */
	void handBack(AppSaveLoad list) {
		// Uses the saved request so App receives the reply to its own call.
		shadowOf(host.app).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Save Game, "[Save As]", the name typed into AppSaveAs and its button pressed. */
	void saveAs(String name) throws Exception {
		AppSaveLoad list = openList("Save Game");
		assertEquals("[Save As]", list.getListView().getItemAtPosition(0));
		// Item 0, "[Save As]", starts AppSaveAs for a result.
		list.getListView().performItemClick(null, 0, 0);
		Intent toSaveAs = shadowOf(list).getNextStartedActivityForResult().intent;
		AppSaveAs saveAs = Robolectric.buildActivity(AppSaveAs.class, toSaveAs).setup().get();
		((EditText) saveAs.findViewById(R.id.txtfilename)).setText(name);
		saveAs.findViewById(R.id.btnsaveas).performClick();
		// The button finishes AppSaveAs even for an empty name, as the call with "" shows.
		assertTrue(saveAs.isFinishing());
		// Results travel in two steps: AppSaveAs to the list, then the list to App.
		shadowOf(list).receiveResult(toSaveAs, shadowOf(saveAs).getResultCode(), shadowOf(saveAs).getResultIntent());
		handBack(list);
	}

	/** Load Game, then a tap on the save's name in the list. */
	void load(String name) throws Exception {
		AppSaveLoad list = openList("Load Game");
		int i = items(list).indexOf(name);
		assertTrue(name, i >= 0);
		loading(() -> {
			list.getListView().performItemClick(null, i, 0);
			handBack(list);
		});
		// A loaded game shows no screen, so play resumes directly.
		assertNull(host.util.screen);
	}

	@Test
	public void saveGameWritesTheNamedSave() throws Exception {
		host = start();
		newGame(host, "Free Play");
		play(host);
		List<String> before = world(host.util);
		host.key(KeyEvent.KEYCODE_BACK);
		saveAs("");
		assertEquals("an empty name saves nothing", Arrays.asList("sav.Map2.bin", "sav.Map2.xml"), saves());
		assertTrue(host.util.screen instanceof ScreenMainMenu);
		saveAs("castle");
		assertTrue(file("sav.castle.xml").isFile());
		assertEquals(9 * 32768, file("sav.castle.bin").length());
		assertNull("back in the game", host.util.screen);

		host.stop();
		// A fresh host means only the files carry the world over.
		host = start();
		load("castle");
		assertEquals(before, world(host.util));
	}

	@Test
	public void loadGameListsLoadsAndDeletesSaves() throws Exception {
		host = start();
		newGame(host, "Survival Easy");
		Util u = host.util;
		// The wave is due at once and spawns on the next frame, so two ogres become part of the
		// saved world.
		u.waveSecondsLeft = 1;
		u.waveNextSecond = 0;
		host.frames(1);
		play(host);
		assertEquals(2, u.ogres.size());
		// Saved directly, without the list, under two names.
		u.save.save(u, "old");
		u.save.save(u, "castle");
		List<String> before = world(u);

		host.stop();
		host = start();
		AppSaveLoad list = openList("Load Game");
		assertEquals(new HashSet<>(Arrays.asList("castle", "old")), new HashSet<>(items(list)));
		// a long press asks, "Yes" deletes both files of that save
		int old = items(list).indexOf("old");
		// A long press on the "old" entry asks for confirmation.
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, old, 0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's click posted to the main looper before the files are checked.
		ShadowLooper.idleMainLooper();
		assertFalse(file("sav.old.xml").exists());
		assertFalse(file("sav.old.bin").exists());
		// Hands the list back to App with no result (canceled) before the next openList.
		handBack(list);

		load("castle");
		assertEquals(before, world(host.util));
		// loading again over the game in memory brings back the same world, nothing of the old one
		host.key(KeyEvent.KEYCODE_BACK);
		load("castle");
		assertEquals(before, world(host.util));
	}

	@Test
	public void autosaveWritesFiveMinutesAfterTheLastSave() throws Exception {
		host = start();
		newGame(host, "Free Play");
		play(host);
		List<String> before = world(host.util);
		assertFalse(file("sav.autosave.xml").exists());
		// Backdates the last save to just over five minutes ago.
		host.util.save.lastSave = System.currentTimeMillis() - 5 * 60 * 1000 - 1;
		// the autosave thread looks every 10 s and runs the save on the UI thread
		for (int t = 0; t < 300 && !file("sav.autosave.xml").exists(); t++) {
			// Sleeping lets the autosave thread run, and idling the looper delivers its save; 300
			// rounds of 50 ms allow about 15 s.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(file("sav.autosave.xml").exists());
		assertEquals("Autosaved", ShadowToast.getTextOfLatestToast());

		host.stop();
		host = start();
		load("autosave");
		assertEquals(before, world(host.util));
	}
}
