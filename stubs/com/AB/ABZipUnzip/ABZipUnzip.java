// Stand-in for the B4A zip library, written from its callers in this project, over java.util.zip.
package com.AB.ABZipUnzip;

import anywheresoftware.b4a.keywords.Common;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ABZipUnzip {
	/** The file entries of the zip listed last. */
	private final ArrayList<ABZipContent> list = new ArrayList<>();

	public static class ABZipContent {
		String name = "";

		/** The entry's path inside the zip, e.g. OEBPS/content.opf. */
		public String getName() {
			return name;
		}
	}

	/** Lists the file entries (folders left out) of the zip; returns their count. */
	public int ABListZip(String zipPath) throws IOException {
		list.clear();
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory()) continue;
				ABZipContent c = new ABZipContent();
				c.name = entry.getName();
				list.add(c);
			}
		}
		return list.size();
	}

	public ABZipContent ABGetListItem(int index) {
		return list.get(index);
	}

	/** Extracts every file entry to destDir/<entry path>, creating folders and overwriting files. An entry
	 * whose path leads outside destDir is refused (skipped). */
	public void ABUnzip(String zipPath, String destDir) throws IOException {
		String base = new File(destDir).getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory()) continue;
				File out = new File(destDir, entry.getName());
				if (!out.getCanonicalPath().startsWith(base)) {
					Common.Log("zip entry refused: " + entry.getName());
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] b = new byte[8192];
					for (int n; (n = in.read(b)) > 0; ) os.write(b, 0, n);
				}
			}
		}
	}
}
