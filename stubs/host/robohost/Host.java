/*
 * Host stand-in: plays the device's part for App under Robolectric. It starts the activity, plays
 * the GLSurfaceView thread (surface created, surface changed, then frames, idling the main looper
 * between frames so runOnUiThread work runs), and hands touches and keys to the app. As a device
 * does, it reports the clips Sound loads into its SoundPool as loaded; and, when settle() is
 * called, it starts the activities that the one on top asks for, hands a finished one's result
 * back to the activity that started it, and prints new toasts, dialogs and played sounds.
 */
package robohost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hma.kingdomcraft.App;
import hma.kingdomcraft.AppRenderer;
import hma.kingdomcraft.R;
import hma.kingdomcraft.Sound;
import hma.kingdomcraft.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class Host {
	public final ActivityController<App> controller;
	public final App app;
	public final AppRenderer renderer;
	public final Util util;

	/** The activities shown, App first; the last one is on top. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** The request code each activity of the stack was started with (-1: none). */
	private final List<Integer> requestCodes = new ArrayList<>();
	private final List<Dialog> dialogsSeen = new ArrayList<>();
	private Toast lastToast;
	private final Field[] clips = R.raw.class.getFields();
	private final int[] plays = new int[clips.length];

	public Host(int width, int height) {
		controller = Robolectric.buildActivity(App.class).setup();
		app = controller.get();
		renderer = app.renderer;
		util = renderer.util;
		stack.add(controller);
		requestCodes.add(-1);
		try {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof Sound.BackLoader) t.join();
			for (Field clip : clips) {
				try {
					// All clips are reported at once, each with success, after the BackLoader
					// threads end; on a device SoundPool decodes each clip in the background and
					// calls its OnLoadCompleteListener as that clip finishes, with a status that
					// can report failure.
					shadowOf(util.sound.soundPool).notifyResourceLoaded(clip.getInt(null), true);
				} catch (IllegalArgumentException notInThePool) {
					// music, which MusicService plays through MediaPlayer
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Called on the test thread with a null GL10 and a null EGLConfig, where GLSurfaceView
		// would call them on its render thread with real ones.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Draws n frames while App is on top, running the main thread's pending work before each. */
	public void frames(int n) {
		for (int i = 0; i < n && top() == app; i++) {
			ShadowLooper.idleMainLooper();
			renderer.onDrawFrame((GL10) null);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The system's part after a step: activities started and finished, then what was shown or played. */
	public void settle() {
		for (boolean changed = true; changed; ) {
			ShadowLooper.idleMainLooper();
			changed = false;
			IntentForResult next;
			// Activities start only when settle runs, and an intent for another package is printed
			// and dropped, where the system would start that activity.
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				ComponentName c = next.intent.getComponent();
				if (c == null || !c.getPackageName().equals(app.getPackageName())) {
					System.out.println("started, not in this app: " + next.intent);
					continue;
				}
				try {
					ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
					parent.pause();
					stack.add(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), next.intent).setup());
					requestCodes.add(next.requestCode);
					parent.stop();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				System.out.println("activity on top: " + top().getClass().getSimpleName());
				changed = true;
			}
			if (stack.size() > 1 && top().isFinishing()) {
				ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
				int requestCode = requestCodes.remove(requestCodes.size() - 1);
				child.pause();
				stack.get(stack.size() - 1).restart();
				if (requestCode >= 0)
					shadowOf(top()).callOnActivityResult(requestCode, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
				stack.get(stack.size() - 1).resume();
				child.stop().destroy();
				System.out.println("activity on top: " + top().getClass().getSimpleName());
				changed = true;
			}
		}
		if (ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !dialogsSeen.contains(d)) {
				dialogsSeen.add(d);
				System.out.println("dialog: " + describe(d));
			}
		}
		SoundPool pool = util.sound.soundPool;
		for (int i = 0; pool != null && i < clips.length; i++) {
			try {
				int n = shadowOf(pool).getResourcePlaybacks(clips[i].getInt(null)).size();
				if (n > plays[i]) System.out.println("sound: " + clips[i].getName());
				plays[i] = n;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		// The event goes straight to App.onTouchEvent, skipping the view hierarchy that
		// Activity.dispatchTouchEvent on a device offers it to first.
		app.onTouchEvent(event);
		event.recycle();
	}

	/** A finger down, two frames, then up and two frames. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** A key for the activity on top: App's own handling, or back as other activities take it. */
	public void key(int keyCode) {
		if (top() == app) {
			// Only a down event is sent, never the matching up that a device would also deliver.
			app.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			frames(1);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) top().onBackPressed();
		else top().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** The dialog open on the activity on top, or null. */
	private Dialog dialog() {
		Dialog open = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && owner(d.getContext()) == top()) open = d;
		return open;
	}

	/** The activity that a dialog's context wraps. */
	private static Context owner(Context c) {
		return c instanceof ContextWrapper && !(c instanceof Activity) ? owner(((ContextWrapper) c).getBaseContext()) : c;
	}

	private static List<Button> buttons(Dialog d) {
		List<Button> buttons = new ArrayList<>();
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
			Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : null;
			if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) buttons.add(b);
		}
		return buttons;
	}

	private static String describe(Dialog d) {
		String s = "";
		if (d instanceof AlertDialog) {
			ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
			s = (shadow.getTitle() == null || shadow.getTitle().length() == 0 ? "" : shadow.getTitle() + ": ") + shadow.getMessage();
		}
		for (Button b : buttons(d)) s += " [" + b.getText() + "]";
		return s.replace('\n', ' ');
	}

	/** The views in v, with no rows of lists: those are the adapter's. */
	private static void views(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
	}

	private List<View> views() {
		List<View> out = new ArrayList<>();
		views(top().getWindow().getDecorView(), out);
		return out;
	}

	private static String text(View row) {
		List<View> out = new ArrayList<>();
		views(row, out);
		String s = "";
		for (View v : out)
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) s += (s.isEmpty() ? "" : " ") + ((TextView) v).getText();
		return s;
	}

	private ListView list() {
		for (View v : views())
			if (v instanceof ListView && v.isShown()) return (ListView) v;
		return null;
	}

	/** The list row that shows text, the button of the open dialog or the view with that text; false if none. */
	public boolean click(String text, boolean longClick) {
		Dialog d = dialog();
		if (d != null) {
			for (Button b : buttons(d)) {
				if (!longClick && b.getText().toString().equals(text)) {
					b.performClick();
					return true;
				}
			}
			return false;
		}
		ListView list = list();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ((" " + text(row) + " ").contains(" " + text + " ")) {
				if (!longClick) list.performItemClick(row, i, list.getItemIdAtPosition(i));
				else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
				return true;
			}
		}
		for (View v : views()) {
			if (!longClick && v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return true;
			}
		}
		return false;
	}

	/** Puts text into the first text field of the activity on top; false if it has none. */
	public boolean type(String text) {
		for (View v : views()) {
			if (v instanceof EditText) {
				((EditText) v).setText(text);
				return true;
			}
		}
		return false;
	}

	public String state() {
		String s = "screen=" + (util.screen == null ? "none" : util.screen.getClass().getSimpleName())
				+ " gameType=" + util.gameType
				+ " humans=" + util.humans.size() + " warriors=" + util.warriors.size() + " ogres=" + util.ogres.size()
				+ " wave=" + util.waveNumber + " waveSecondsLeft=" + util.waveSecondsLeft;
		if (top() != app) {
			s = "activity=" + top().getClass().getSimpleName();
			for (View v : views()) {
				if (v instanceof TextView && v.isShown()) {
					s += "\n  " + (v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) + ": " : "") + ((TextView) v).getText();
				}
			}
			ListView list = list();
			for (int i = 0; list != null && i < list.getCount(); i++) s += "\n  row " + i + ": " + text(list.getAdapter().getView(i, null, list));
		}
		if (dialog() != null) s += "\n  dialog: " + describe(dialog());
		if (ShadowToast.getLatestToast() != null) s += "\n  last toast: " + ShadowToast.getTextOfLatestToast();
		return s;
	}

	public void stop() {
		while (stack.size() > 1) stack.remove(stack.size() - 1).pause().stop().destroy();
		controller.pause().stop().destroy();
	}
}
