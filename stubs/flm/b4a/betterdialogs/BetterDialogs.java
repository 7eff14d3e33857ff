// Stand-in for the B4A better-dialogs library, written from its callers in this project: a modal input box
// (an AlertDialog with an HTML question and an EditText).
package flm.b4a.betterdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.constants.DialogResponse;

public class BetterDialogs {
	public static class InputParams {
		String question = "", validationCallback = "", answer = "";
		int questionTextSize = 16, inputTextSize = 16, spaceBetween, inputType = InputType.TYPE_CLASS_TEXT;
		boolean withSuggestions = true;

		public void Initialize() {
			answer = "";
		}

		/** HTML text shown above the input field. */
		public void setQuestion(String html) {
			question = html;
		}

		public void setQuestionTextSize(int size) {
			questionTextSize = size;
		}

		public void setInputTextSize(int size) {
			inputTextSize = size;
		}

		/** Pixels between the question and the input field. */
		public void setSpaceBetween(int px) {
			spaceBetween = px;
		}

		public void setInputType(int type) {
			inputType = type;
		}

		/** A sub called with the typed text on OK; it returns "" to accept, else a message. Skipped when the
		 * module has no such sub. */
		public void setValidationCallback(String sub) {
			validationCallback = sub;
		}

		public void setWithSuggestions(boolean with) {
			withSuggestions = with;
		}

		/** The typed text (never null). */
		public String getAnswer() {
			return answer;
		}
	}

	/** Blocks until answered; returns DialogResponse.POSITIVE, CANCEL (cancel button, back) or NEGATIVE.
	 * An empty button text leaves that button out; icon is not shown. */
	public static int InputBox(String title, InputParams p, String positive, String cancel, String negative, Object icon,
			BA ba) {
		Context ctx = BA.findContext(ba);
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView question = new TextView(ctx);
		question.setText(Html.fromHtml(p.question, Html.FROM_HTML_MODE_LEGACY));
		question.setTextSize(p.questionTextSize);
		question.setPadding(0, 0, 0, p.spaceBetween);
		EditText edit = new EditText(ctx);
		edit.setInputType(p.withSuggestions ? p.inputType : p.inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edit.setTextSize(p.inputTextSize);
		layout.addView(question);
		layout.addView(edit);
		int[] result = {DialogResponse.CANCEL};
		DialogInterface.OnClickListener click = (d, which) -> result[0] = which == DialogInterface.BUTTON_POSITIVE
				? DialogResponse.POSITIVE : which == DialogInterface.BUTTON_NEGATIVE ? DialogResponse.NEGATIVE : DialogResponse.CANCEL;
		AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle(title).setView(layout);
		if (!positive.isEmpty()) b.setPositiveButton(positive, click);
		if (!cancel.isEmpty()) b.setNeutralButton(cancel, click);
		if (!negative.isEmpty()) b.setNegativeButton(negative, click);
		AlertDialog dialog = b.create();
		String sub = p.validationCallback.toLowerCase();
		if (!sub.isEmpty() && ba.subExists(sub))
			dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
				Object error = ba.raiseEvent(dialog, sub, edit.getText().toString());
				if (error == null || error.toString().isEmpty()) {
					result[0] = DialogResponse.POSITIVE;
					dialog.dismiss();
				} else edit.setError(error.toString());
			}));
		Msgbox.showModal(dialog);
		p.answer = edit.getText().toString();
		return result[0];
	}
}
