// Stand-in for the B4A runtime's Map collection (insertion-ordered, with index access), written from its callers in this project.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.util.ArrayList;
import java.util.Iterator;

public class Map extends AbsObjectWrapper<Map.MyMap> {
	/** The raw map: keeps insertion order; replacing a key keeps its place. */
	public static class MyMap extends java.util.LinkedHashMap<Object, Object> {
	}

	/** Starts a new empty map (an initialized map is emptied). */
	public void Initialize() {
		setObject(new MyMap());
	}

	public Object Put(Object key, Object value) {
		return getObject().put(key, value);
	}

	/** The value, or null when the key is missing. */
	public Object Get(Object key) {
		return getObject().get(key);
	}

	public boolean ContainsKey(Object key) {
		return getObject().containsKey(key);
	}

	public Object GetKeyAt(int index) {
		return at(getObject().keySet().iterator(), index);
	}

	public Object GetValueAt(int index) {
		return at(getObject().values().iterator(), index);
	}

	private static Object at(Iterator<Object> it, int index) {
		if (index < 0) throw new IndexOutOfBoundsException("Index: " + index);
		for (int i = 0; i < index; i++) it.next();
		return it.next();
	}

	public int getSize() {
		return getObject().size();
	}

	public void Clear() {
		getObject().clear();
	}

	/** The keys in order, as a List. */
	public BA.IterableList Keys() {
		List keys = new List();
		keys.setObject(new ArrayList<Object>(getObject().keySet()));
		return keys;
	}
}
