// Stand-in for the B4A runtime's EditTextWrapper, written from its callers in this project.
// Events: <event>_textchanged(old, new), <event>_click, <event>_enterpressed.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import anywheresoftware.b4a.BA;

public class EditTextWrapper extends TextViewWrapper<EditText> {
	@Override
	protected EditText createView(Context context) { return new EditText(context); }

	@Override
	protected void attachEvents(final BA ba, final String event, final EditText v) {
		super.attachEvents(ba, event, v);
		v.addTextChangedListener(new TextWatcher() {
			private String old = "";

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { old = s.toString(); }

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) { ba.raiseEvent(v, event + "_textchanged", old, s.toString()); }
		});
		v.setOnEditorActionListener((tv, actionId, e) -> {
			// an IME action, or Enter on a single-line field
			if (actionId != EditorInfo.IME_NULL || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
					&& e.getAction() == KeyEvent.ACTION_DOWN && (v.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0))
				ba.raiseEvent(v, event + "_enterpressed");
			return false;
		});
	}

	public int getInputType() { return getObject().getInputType(); }

	public void setInputType(int type) { getObject().setInputType(type); }

	public int getSelectionStart() { return getObject().getSelectionStart(); }

	public void setHint(String hint) { getObject().setHint(hint); }

	public void setHintColor(int color) { getObject().setHintTextColor(color); }
}
