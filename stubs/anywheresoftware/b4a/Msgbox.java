// Stand-in for the B4A runtime's Msgbox, written from its callers in this project: shows a dialog
// modally by running a nested message loop on the main thread until the dialog is closed, and
// closes the open modal dialogs when an activity pauses.
package anywheresoftware.b4a;

import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Msgbox {
	public static boolean isDismissing;
	private static final ArrayList<Dialog> open = new ArrayList<>();

	/** Closes the newest open modal dialog, or all of them. */
	public static void dismiss(boolean includeAll) {
		isDismissing = true;
		for (int i = open.size() - 1; i >= 0; i--) {
			open.get(i).dismiss();
			if (!includeAll)
				break;
		}
	}

	/**
	 * Shows the dialog and dispatches the main thread's messages (MessageQueue.next() taken by
	 * reflection) until the dialog is no longer showing, i.e. dismissed, cancelled or answered.
	 */
	public static void showModal(Dialog dialog) {
		dialog.show();
		open.add(dialog);
		try {
			MessageQueue queue = Looper.myQueue();
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			Method recycle = Message.class.getDeclaredMethod("recycleUnchecked");
			recycle.setAccessible(true);
			while (dialog.isShowing()) {
				Message msg = (Message) next.invoke(queue);
				if (msg == null)
					break;
				msg.getTarget().dispatchMessage(msg);
				recycle.invoke(msg);
			}
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			open.remove(dialog);
		}
	}
}
