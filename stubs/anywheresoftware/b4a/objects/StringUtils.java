// Stand-in for the B4A runtime's StringUtils, written from its callers in this project.
package anywheresoftware.b4a.objects;

import android.text.StaticLayout;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {
	public String EncodeUrl(String text, String charset) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, charset);
	}

	public String DecodeUrl(String text, String charset) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, charset);
	}

	/** The height in px of the text wrapped at the view's width (as set, else as laid out, else the screen's). */
	public int MeasureMultilineTextHeight(TextView tv, CharSequence text) {
		ViewGroup.LayoutParams p = tv.getLayoutParams();
		int w = p != null && p.width > 0 ? p.width : tv.getWidth();
		if (w <= 0) w = tv.getResources().getDisplayMetrics().widthPixels;
		w = Math.max(1, w - tv.getPaddingLeft() - tv.getPaddingRight());
		return StaticLayout.Builder.obtain(text, 0, text.length(), tv.getPaint(), w)
				.setLineSpacing(tv.getLineSpacingExtra(), tv.getLineSpacingMultiplier())
				.setIncludePad(tv.getIncludeFontPadding()).build().getHeight();
	}
}
