// Stand-in for the support library's FileProvider, written from its caller in this project (s._getfileuri,
// which loads it by name): only builds the content Uri of a file.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;

public class FileProvider {
	/** content://<authority>/root/<absolute path of the file without its leading slash> */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath("/root" + Uri.encode(file.getAbsolutePath(), "/")).build();
	}
}
