// Stand-in for the B4A runtime's exception wrapper, written from its callers in this project: the
// parameter of starter._application_error and the value of Common.LastException.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;

public class B4AException extends AbsObjectWrapper<Throwable> {
	public B4AException() {
	}

	public B4AException(Throwable e) {
		setObject(e);
	}

	public String getMessage() {
		return getObject() == null ? null : getObject().getMessage();
	}

	@Override
	public String toString() {
		return getObject() == null ? "(Exception) Not initialized" : "(" + getObject().getClass().getSimpleName() + ") " + getObject();
	}
}
