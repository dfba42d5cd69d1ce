/*
 * The start: runs App under Robolectric, the host that stands in for an Android device, and
 * feeds it a user's input from a script file (first argument) or standard input, one command a
 * line:
 *   tap X Y | down X Y | move X Y | up X Y   touches at pixel X, Y of App's GL view
 *   key CODE                                 a key press for the activity on top (a number or a
 *                                            KeyEvent name: BACK, VOLUME_UP)
 *   frames N                                 draw N frames of App's GL view
 *   click TEXT                               click the open dialog's button, the list row or the
 *                                            button that shows TEXT, on the activity on top
 *   longclick TEXT                           long-press the list row that shows TEXT
 *   type TEXT                                put TEXT into the text field of the activity on top
 *   state                                    print the screen class, gameType, people and wave,
 *                                            or the activity on top and its texts; the open
 *                                            dialog and the last toast
 *   quit                                     pause, stop and destroy the activities
 * After each command the host starts or finishes the activities the app asked for, and prints new
 * toasts, dialogs and sounds. The screen is 1280x720 unless -Dwidth= and -Dheight= say otherwise.
 * It is not a test.
 */
package robohost;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

public class Launcher {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (args.length > 0) System.setProperty("launcher.script", args[0]);
		Result result = new JUnitCore().run(Session.class);
		for (Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			ShadowLog.stream = System.out;
			String script = System.getProperty("launcher.script");
			BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
			Host host = new Host(Integer.getInteger("width", 1280), Integer.getInteger("height", 720));
			// Frames are drawn only when asked for: 40 before the first command, then only as
			// commands draw them, where a device keeps drawing on its own.
			host.frames(40);
			host.settle();
			System.out.println("state: " + host.state());
			String line;
			while ((line = in.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				String text = line.trim().substring(p[0].length()).trim();
				if (p[0].isEmpty() || p[0].startsWith("#")) continue;
				System.out.println("> " + line.trim());
				if (p[0].equals("quit")) break;
				else if (p[0].equals("frames")) host.frames(Integer.parseInt(p[1]));
				else if (p[0].equals("state")) System.out.println("state: " + host.state());
				else if (p[0].equals("key")) host.key(p[1].matches("\\d+") ? Integer.parseInt(p[1]) : KeyEvent.keyCodeFromString("KEYCODE_" + p[1]));
				else if (p[0].equals("click") || p[0].equals("longclick")) {
					if (!host.click(text, p[0].equals("longclick"))) System.out.println("nothing shows " + text);
				}
				else if (p[0].equals("type")) {
					if (!host.type(text)) System.out.println("no text field");
				}
				else if (host.top() != host.app) System.out.println("App is not on top");
				else if (p[0].equals("tap")) host.tap(Float.parseFloat(p[1]), Float.parseFloat(p[2]));
				else {
					int action = p[0].equals("down") ? MotionEvent.ACTION_DOWN : p[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
					host.touch(action, Float.parseFloat(p[1]), Float.parseFloat(p[2]));
					host.frames(2);
				}
				host.settle();
			}
			host.stop();
		}
	}
}
