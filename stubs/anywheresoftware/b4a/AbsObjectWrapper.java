// Stand-in for the B4A runtime's AbsObjectWrapper, written from its callers in this project:
// the base of every wrapper; it holds one raw object, and is "initialized" once that object is set.
package anywheresoftware.b4a;

public class AbsObjectWrapper<T> {
	private T object;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public boolean IsInitialized() {
		return object != null;
	}

	/** Puts {@code raw} (unwrapped when it is itself a wrapper) into {@code wrapper} and returns it. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static AbsObjectWrapper ConvertToWrapper(AbsObjectWrapper wrapper, Object raw) {
		wrapper.setObject(raw instanceof AbsObjectWrapper ? ((AbsObjectWrapper) raw).getObject() : raw);
		return wrapper;
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + (object == null ? "Not initialized" : object.toString());
	}
}
