// Stand-in for the B4A Reflection library, written from its callers in this project: static fields,
// static and instance method calls by name with explicit parameter types ("java.lang.int" and
// "java.lang.boolean" mean the primitives).
package anywheresoftware.b4a.agraham.reflection;

import anywheresoftware.b4a.BA;

public class Reflection {
	/** The receiver of RunMethod2/RunMethod4. */
	public Object Target;

	public Object GetActivity(BA ba) {
		return BA.findActivity(ba);
	}

	public Object GetContext(BA ba) {
		return BA.findContext(ba);
	}

	public Object GetStaticField(String className, String field) throws Exception {
		return Class.forName(className).getField(field).get(null);
	}

	public Object RunStaticMethod(String className, String method, Object[] args, String[] types) throws Exception {
		return Class.forName(className).getMethod(method, classes(types)).invoke(null, args);
	}

	public Object RunMethod4(String method, Object[] args, String[] types) throws Exception {
		return Target.getClass().getMethod(method, classes(types)).invoke(Target, args);
	}

	/** The String arg is converted to the parameter type. */
	public Object RunMethod2(String method, String arg, String type) throws Exception {
		Class<?> c = classes(new String[]{type})[0];
		Object v = c == int.class ? Integer.valueOf(arg) : c == boolean.class ? Boolean.valueOf(arg) : arg;
		return Target.getClass().getMethod(method, c).invoke(Target, v);
	}

	private static Class<?>[] classes(String[] types) throws ClassNotFoundException {
		Class<?>[] r = new Class<?>[types == null ? 0 : types.length];
		for (int i = 0; i < r.length; i++) {
			// Only int and boolean map to primitives here; the Reflection library also accepts
			// names such as java.lang.long and java.lang.float, which Class.forName rejects in
			// this stub.
			switch (types[i]) {
				case "java.lang.int": r[i] = int.class; break;
				case "java.lang.boolean": r[i] = boolean.class; break;
				default: r[i] = Class.forName(types[i]);
			}
		}
		return r;
	}
}
