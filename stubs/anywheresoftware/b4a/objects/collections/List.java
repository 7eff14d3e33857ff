// Stand-in for the B4A runtime's List collection, written from its callers in this project.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class List extends AbsObjectWrapper<java.util.List<Object>> implements BA.IterableList {
	/** Starts a new empty list (an initialized list is emptied). */
	public void Initialize() {
		setObject(new ArrayList<Object>());
	}

	/** Starts with the items of another list. */
	public void Initialize2(List other) {
		// This stub copies the items of other, so later changes to either list are not seen in the
		// other; the B4A List instead keeps the very list passed to Initialize2.
		setObject(new ArrayList<Object>(other.getObject()));
	}

	public void Add(Object item) {
		getObject().add(item);
	}

	public void AddAll(List other) {
		getObject().addAll(other.getObject());
	}

	/** Throws IndexOutOfBoundsException when out of range. */
	public Object Get(int index) {
		return getObject().get(index);
	}

	public int getSize() {
		return getObject().size();
	}

	public void Clear() {
		getObject().clear();
	}

	public void RemoveAt(int index) {
		getObject().remove(index);
	}

	public void InsertAt(int index, Object item) {
		getObject().add(index, item);
	}

	/** Natural order (Strings, numbers). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void Sort(boolean ascending) {
		Comparator<Object> c = (a, b) -> ((Comparable) a).compareTo(b);
		getObject().sort(ascending ? c : Collections.reverseOrder(c));
	}

	public void SortCaseInsensitive(boolean ascending) {
		Comparator<Object> c = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a), String.valueOf(b));
		getObject().sort(ascending ? c : Collections.reverseOrder(c));
	}
}
