// Stand-in for the B4A runtime's File keywords (with InputStreamWrapper and TextReaderWrapper), written from
// their callers in this project. getDirAssets() is the pseudo-folder "AssetsDir": reads on it go to the app's assets.
package anywheresoftware.b4a.objects.streams;

import android.content.res.AssetManager;
import android.os.Environment;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class File {
	private static final String ASSETS = "AssetsDir";

	public static String getDirAssets() {
		return ASSETS;
	}

	public static String getDirInternal() {
		return BA.applicationContext.getFilesDir().getAbsolutePath();
	}

	public static String getDirDefaultExternal() {
		java.io.File f = BA.applicationContext.getExternalFilesDir(null);
		f.mkdirs();
		return f.getAbsolutePath();
	}

	public static String getDirRootExternal() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean getExternalWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String Combine(String dir, String name) {
		// Joins with a plain "/", so a dir that ends in "/" gives "//" in this stub; the B4A
		// File.Combine builds a java.io.File from dir and name, which drops that extra separator.
		return dir + "/" + name;
	}

	/** The asset path for (dir, name) when dir is the assets folder (or below it), else null. */
	private static String asset(String dir, String name) {
		if (!dir.equals(ASSETS) && !dir.startsWith(ASSETS + "/")) return null;
		String p = dir.substring(ASSETS.length()) + "/" + name;
		while (p.startsWith("/")) p = p.substring(1);
		while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p;
	}

	private static AssetManager assets() {
		return BA.applicationContext.getAssets();
	}

	private static String[] assetList(String path) {
		try {
			return assets().list(path);
		} catch (IOException e) {
			return null;
		}
	}

	private static InputStream open(String dir, String name) throws IOException {
		String a = asset(dir, name);
		return a != null ? assets().open(a) : new FileInputStream(new java.io.File(dir, name));
	}

	public static boolean Exists(String dir, String name) {
		String a = asset(dir, name);
		if (a == null) return new java.io.File(dir, name).exists();
		try {
			assets().open(a).close();
			return true;
		} catch (IOException e) {
			String[] l = assetList(a);
			return l != null && l.length > 0;
		}
	}

	public static boolean IsDirectory(String dir, String name) {
		String a = asset(dir, name);
		if (a == null) return new java.io.File(dir, name).isDirectory();
		String[] l = assetList(a);
		return l != null && l.length > 0;
	}

	/** Modification time in ms; assets have none (0). */
	public static long LastModified(String dir, String name) {
		return asset(dir, name) != null ? 0 : new java.io.File(dir, name).lastModified();
	}

	public static boolean Delete(String dir, String name) {
		return new java.io.File(dir, name).delete();
	}

	/** Creates parent/sub with any missing folders; sub may start with "/". */
	public static void MakeDir(String parent, String sub) {
		new java.io.File(parent, sub).mkdirs();
	}

	/** Copies a file (from the assets too), overwriting the target. */
	public static void Copy(String dirFrom, String nameFrom, String dirTo, String nameTo) throws IOException {
		try (InputStream in = open(dirFrom, nameFrom); OutputStream out = new FileOutputStream(new java.io.File(dirTo, nameTo))) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		}
	}

	public static InputStreamWrapper OpenInput(String dir, String name) throws IOException {
		InputStreamWrapper w = new InputStreamWrapper();
		w.setObject(open(dir, name));
		return w;
	}

	public static String ReadString(String dir, String name) throws IOException {
		TextReaderWrapper r = new TextReaderWrapper();
		r.Initialize(open(dir, name));
		try {
			return r.ReadAll();
		} finally {
			r.Close();
		}
	}

	public static String GetText(String dir, String name) throws IOException {
		return ReadString(dir, name);
	}

	public static void WriteString(String dir, String name, String text) throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new java.io.File(dir, name)), StandardCharsets.UTF_8)) {
			w.write(text);
		}
	}

	/** The file's lines. */
	public static List ReadList(String dir, String name) throws IOException {
		List l = new List();
		l.Initialize();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(open(dir, name), StandardCharsets.UTF_8))) {
			for (String s; (s = r.readLine()) != null; ) l.Add(s);
		}
		return l;
	}

	/** Entry names; an uninitialized List when the folder cannot be listed. */
	public static List ListFiles(String dir) {
		String a = asset(dir, "");
		String[] names = a != null ? assetList(a) : new java.io.File(dir).list();
		List l = new List();
		if (names != null) {
			l.Initialize();
			for (String n : names) l.Add(n);
		}
		return l;
	}

	/** Lists dir, then raises "complete"(success, List) with the returned sender from the main looper. */
	public static Object ListFilesAsync(final BA ba, String dir) {
		final Object sender = new Object();
		final List l = ListFiles(dir);
		BA.handler.post(() -> ba.raiseEvent(sender, "complete", l.IsInitialized(), l));
		return sender;
	}

	/** Reads a map written by WriteMap (java.util.Properties text), in file order; values are Strings. */
	public static Map ReadMap(String dir, String name) throws IOException {
		final Map m = new Map();
		m.Initialize();
		Properties p = new Properties() {
			@Override
			public synchronized Object put(Object k, Object v) {
				m.Put(k, v);
				return super.put(k, v);
			}
		};
		try (InputStreamReader r = new InputStreamReader(open(dir, name), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return m;
	}

	/** Writes the map as java.util.Properties text (UTF-8), one entry a line, in map order. */
	public static void WriteMap(String dir, String name, Map map) throws IOException {
		StringBuilder b = new StringBuilder();
		for (java.util.Map.Entry<Object, Object> e : map.getObject().entrySet())
			b.append(escape(BA.ObjectToString(e.getKey()), true)).append('=').append(escape(BA.ObjectToString(e.getValue()), false)).append('\n');
		WriteString(dir, name, b.toString());
	}

	private static String escape(String s, boolean key) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '\t': b.append("\\t"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\f': b.append("\\f"); break;
				case ' ': b.append(key || i == 0 ? "\\ " : " "); break;
				case '=': case ':': case '#': case '!': b.append('\\').append(c); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
		public void Close() throws IOException {
			getObject().close();
		}
	}

	public static class TextReaderWrapper extends AbsObjectWrapper<BufferedReader> {
		/** Reads the stream as UTF-8 text. */
		public void Initialize(InputStream in) {
			setObject(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		}

		/** The rest of the text. */
		public String ReadAll() throws IOException {
			StringBuilder b = new StringBuilder();
			char[] buf = new char[8192];
			for (int n; (n = getObject().read(buf)) > 0; ) b.append(buf, 0, n);
			return b.toString();
		}

		public void Close() throws IOException {
			getObject().close();
		}
	}
}
