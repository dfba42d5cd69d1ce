/*
 * Host stand-in: a Robolectric shadow of dalvik.system.DexFile. Under Robolectric a DexFile lists
 * nothing, so this one lists the app's compiled classes (the folder that holds App.class), as the
 * app's dex would on a device.
 */
package robohost;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

@Implements(DexFile.class)
public class ShadowDexFile {

	/**
	 * The name is ignored and nothing is opened, unlike DexFile, whose constructor opens that file
	 * and throws IOException when it cannot.
	 */
	@Implementation
	protected void __constructor__(String fileName) {
	}

	@Implementation
	protected Enumeration<String> entries() throws Exception {
		URL app = ShadowDexFile.class.getClassLoader().getResource("hma/kingdomcraft/App.class");
		File root = new File(app.toURI()).getParentFile().getParentFile().getParentFile();
		List<String> names = new ArrayList<String>();
		list(root, "", names);
		return Collections.enumeration(names);
	}

	private static void list(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) list(f, prefix + f.getName() + ".", names);
			else if (f.getName().endsWith(".class")) names.add(prefix + f.getName().substring(0, f.getName().length() - 6));
		}
	}
}
