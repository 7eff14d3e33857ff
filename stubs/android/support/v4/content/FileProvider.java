// Stand-in for the support library's FileProvider, written from its caller in this project (s._getfileuri,
// which loads it by name) and its manifest entry (authority digi.libris.provider): builds the content Uri
// of a file, and as the provider of that authority serves the file for reading, with its type and size.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {
	/** content://<authority>/root/<absolute path of the file without its leading slash> */
	public static Uri getUriForFile(Context context, String authority, File file) {
		// Any file gets a Uri here; the library's FileProvider accepts only files under its
		// configured roots and throws IllegalArgumentException otherwise.
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath("/root" + Uri.encode(file.getAbsolutePath(), "/")).build();
	}

	/** The file whose address getUriForFile built. */
	private static File fileOf(Uri uri) {
		return new File(uri.getPath().substring("/root".length()));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Opens the file for reading; a missing file throws FileNotFoundException. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The MIME type of the file's extension. */
	@Override
	public String getType(Uri uri) {
		String name = fileOf(uri).getName();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/** One row with the file's name and size (OpenableColumns); none for a missing file. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File f = fileOf(uri);
		MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		if (f.exists())
			c.addRow(new Object[] {f.getName(), f.length()});
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The library's FileProvider deletes the file and returns 1 or 0; this stub throws.
		throw new UnsupportedOperationException("No deletes");
	}
}
