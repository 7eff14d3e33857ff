// Stand-in for the media-info library object held by main._mediainfo, written from its callers in this
// project (tp): reads one MediaStore record by id through the ContentResolver.
package mediabrowser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

public class MediaBrowser {
	// Map key (read back with the record index suffix "0") and the MediaStore column it comes from.
	private static final String[][] VIDEO = {{"Location", "_data"}, {"DisplayName", "_display_name"},
			{"Resolution", "resolution"}, {"Size", "_size"}, {"DateTaken", "datetaken"}};
	private static final String[][] AUDIO = {{"Location", "_data"}, {"Title", "title"}, {"Artist", "artist"},
			{"Album", "album"}, {"Duration", "duration"}, {"Year", "year"}, {"Track", "track"}};
	private static final String[][] IMAGE = {{"Location", "_data"}, {"Width", "width"}, {"Height", "height"},
			{"Size", "_size"}, {"DateTaken", "datetaken"}};

	private static ContentResolver resolver() {
		return BA.applicationContext.getContentResolver();
	}

	/** external: the external volume, else the internal one. */
	public Map GetVideoFileInfoByID(boolean external, int id) {
		return info(external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI, id, VIDEO);
	}

	public Map GetAudioFileInfoByID(boolean external, int id) {
		return info(external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id, AUDIO);
	}

	public Map GetImageFileInfoByID(boolean external, int id) {
		return info(external ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI, id, IMAGE);
	}

	/** The record with that id as "<key>0" entries, values as text: "" for an empty column, except Year,
	 * left out when empty. Resolution falls back to "<width>x<height>". No record: an empty Map. */
	private static Map info(Uri uri, int id, String[][] keys) {
		Map m = new Map();
		m.Initialize();
		try (Cursor c = resolver().query(uri, null, MediaStore.MediaColumns._ID + " = ?", new String[]{String.valueOf(id)}, null)) {
			if (c == null || !c.moveToFirst()) return m;
			for (String[] k : keys) {
				String v = text(c, k[1]);
				if (v == null && k[0].equals("Resolution") && text(c, "width") != null)
					v = text(c, "width") + "x" + text(c, "height");
				if (v != null || !k[0].equals("Year")) m.Put(k[0] + "0", v == null ? "" : v);
			}
		}
		return m;
	}

	private static String text(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}

	/** mini: a 512x384 thumbnail, else 96x96. Null when there is none. */
	public Bitmap GetVideoThumbnailByID(int id, boolean mini) {
		return thumbnail(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id, mini);
	}

	public Bitmap GetImgThumbnailByID(int id, boolean mini) {
		return thumbnail(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id, mini);
	}

	@SuppressWarnings("deprecation")
	private static Bitmap thumbnail(Uri base, int id, boolean mini) {
		try {
			if (Build.VERSION.SDK_INT >= 29)
				return resolver().loadThumbnail(ContentUris.withAppendedId(base, id), mini ? new Size(512, 384) : new Size(96, 96), null);
			int kind = mini ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
			return base == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					? MediaStore.Video.Thumbnails.getThumbnail(resolver(), id, kind, null)
					: MediaStore.Images.Thumbnails.getThumbnail(resolver(), id, kind, null);
		} catch (Exception e) {
			return null;
		}
	}
}
