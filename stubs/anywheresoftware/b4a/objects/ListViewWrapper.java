// Stand-in for the B4A runtime's ListViewWrapper, written from its callers in this project: an
// android.widget.ListView over a list of rows. Each row copies, when it is added, the geometry and look of
// the labels of its row template (getSingleLineLayout, getTwoLinesLayout, getTwoLinesAndBitmap), so
// template changes apply to rows added afterwards.
// Events: <event>_itemclick(position, value), <event>_itemlongclick(position, value).
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import java.util.ArrayList;

public class ListViewWrapper extends ViewWrapper<ListView> {
	/** A row template: its height and the labels (and image) whose settings each new row copies. */
	public static class ItemLayout {
		int itemHeight;
		public LabelWrapper Label, SecondLabel;
		public ViewWrapper<ImageView> ImageView;

		public void setItemHeight(int height) { itemHeight = height; }
	}

	static class Rows extends BaseAdapter {
		final ArrayList<View> views = new ArrayList<>();
		final ArrayList<Object> values = new ArrayList<>();
		final ItemLayout single = new ItemLayout(), two = new ItemLayout(), bitmap = new ItemLayout();

		Rows(Context c) {
			single.itemHeight = dip(50);
			single.Label = label(c, dip(5), 0, -1, -1, 16, -1);
			two.itemHeight = dip(60);
			two.Label = label(c, dip(5), 0, -1, dip(30), 16, -1);
			two.SecondLabel = label(c, dip(5), dip(30), -1, dip(30), 14, 0xFF888888);
			bitmap.itemHeight = dip(60);
			bitmap.ImageView = new ViewWrapper<>();
			bitmap.ImageView.setObject(new ImageView(c));
			bitmap.ImageView.getObject().setLayoutParams(new BALayout.LayoutParams(dip(5), dip(5), dip(50), dip(50)));
			bitmap.Label = label(c, dip(60), 0, -1, dip(30), 16, -1);
			bitmap.SecondLabel = label(c, dip(60), dip(30), -1, dip(30), 14, 0xFF888888);
		}

		public int getCount() { return views.size(); }

		public Object getItem(int position) { return values.get(position); }

		public long getItemId(int position) { return position; }

		@Override
		public int getItemViewType(int position) { return IGNORE_ITEM_VIEW_TYPE; }

		public View getView(int position, View convertView, ViewGroup parent) { return views.get(position); }
	}

	private static int dip(int v) { return Math.round(v * BALayout.getDeviceScale()); }

	private static LabelWrapper label(Context c, int left, int top, int width, int height, float size, int color) {
		TextView tv = new TextView(c);
		tv.setLayoutParams(new BALayout.LayoutParams(left, top, width, height));
		tv.setTextSize(size);
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		LabelWrapper w = new LabelWrapper();
		w.setObject(tv);
		return w;
	}

	private static BALayout.LayoutParams copyParams(View v) {
		BALayout.LayoutParams p = (BALayout.LayoutParams) v.getLayoutParams();
		return new BALayout.LayoutParams(p.left, p.top, p.width, p.height);
	}

	private static TextView copy(LabelWrapper template, CharSequence text) {
		TextView s = template.getObject(), d = new TextView(s.getContext());
		d.setLayoutParams(copyParams(s));
		d.setGravity(s.getGravity());
		Drawable bg = s.getBackground();
		if (bg instanceof ColorDrawable) d.setBackgroundColor(((ColorDrawable) bg).getColor());
		d.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.getTextSize());
		d.setTextColor(s.getTextColors());
		d.setTypeface(s.getTypeface());
		d.setText(text);
		return d;
	}

	@Override
	protected ListView createView(Context context) {
		ListView lv = new ListView(context);
		lv.setAdapter(new Rows(context));
		return lv;
	}

	@Override
	protected void attachEvents(final BA ba, final String event, final ListView v) {
		v.setOnItemClickListener((p, view, position, id) -> ba.raiseEvent(v, event + "_itemclick", position, rows().values.get(position)));
		v.setOnItemLongClickListener((p, view, position, id) -> {
			ba.raiseEvent(v, event + "_itemlongclick", position, rows().values.get(position));
			return true;
		});
	}

	private Rows rows() {
		ListView lv = getObject();
		if (!(lv.getAdapter() instanceof Rows)) lv.setAdapter(new Rows(lv.getContext()));
		return (Rows) lv.getAdapter();
	}

	private void add(ItemLayout t, CharSequence first, CharSequence second, Bitmap bmp, Object value) {
		Rows r = rows();
		BALayout row = new BALayout(getObject().getContext());
		row.setLayoutParams(new AbsListView.LayoutParams(-1, t.itemHeight));
		if (t.ImageView != null) {
			ImageView iv = new ImageView(row.getContext());
			iv.setLayoutParams(copyParams(t.ImageView.getObject()));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bmp);
			row.addView(iv);
		}
		row.addView(copy(t.Label, first));
		if (t.SecondLabel != null) row.addView(copy(t.SecondLabel, second));
		r.views.add(row);
		r.values.add(value);
		r.notifyDataSetChanged();
	}

	public ItemLayout getSingleLineLayout() { return rows().single; }

	public ItemLayout getTwoLinesLayout() { return rows().two; }

	public ItemLayout getTwoLinesAndBitmap() { return rows().bitmap; }

	/** The click value of the row is its second line. */
	public void AddTwoLines(CharSequence first, CharSequence second) { add(rows().two, first, second, null, second); }

	/** The click value of the row is its second line, as with AddTwoLines. */
	public void AddTwoLinesAndBitmap(CharSequence first, CharSequence second, Bitmap bitmap) {
		add(rows().bitmap, first, second, bitmap, second);
	}

	public void AddSingleLine(CharSequence text) { add(rows().single, text, null, null, text); }

	public void AddSingleLine2(CharSequence text, Object value) { add(rows().single, text, null, null, value); }

	public void Clear() {
		Rows r = rows();
		r.views.clear();
		r.values.clear();
		r.notifyDataSetChanged();
	}

	public void SetSelection(int position) { getObject().setSelection(position); }

	public void setScrollingBackgroundColor(int color) { getObject().setCacheColorHint(color); }
}
