// Stand-in for the B4A JavaObject library, written from its callers in this project: wraps any object or
// class and calls its methods, constructors and fields by reflection, matching boxed arguments to
// primitive parameters.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaObject extends AbsObjectWrapper<Object> {
	/** Wraps the current Activity when there is one, else the BA's context. */
	public JavaObject InitializeContext(BA ba) {
		setObject(BA.findContext(ba));
		return this;
	}

	/** Wraps a class, for calls to its static methods. */
	public JavaObject InitializeStatic(String className) throws ClassNotFoundException {
		setObject(Class.forName(className));
		return this;
	}

	/** args null = the no-argument constructor. */
	public JavaObject InitializeNewInstance(String className, Object[] args) throws Exception {
		Object[] a = args == null ? new Object[0] : args;
		for (Constructor<?> c : Class.forName(className).getConstructors())
			if (fits(c.getParameterTypes(), a)) {
				setObject(invoke(() -> c.newInstance(a)));
				return this;
			}
		throw new NoSuchMethodException(className + " constructor with " + a.length + " arguments");
	}

	/** Calls a static method of a wrapped class or an instance method of a wrapped object; args null = none. */
	public Object RunMethod(String name, Object[] args) throws Exception {
		Object target = getObject();
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		Object[] a = args == null ? new Object[0] : args;
		for (Method m : cls.getMethods())
			if (m.getName().equals(name) && fits(m.getParameterTypes(), a)) {
				if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) m.setAccessible(true);
				return invoke(() -> m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, a));
			}
		throw new NoSuchMethodException(cls.getName() + "." + name + " with " + a.length + " arguments");
	}

	public JavaObject RunMethodJO(String name, Object[] args) throws Exception {
		JavaObject jo = new JavaObject();
		jo.setObject(RunMethod(name, args));
		return jo;
	}

	public Object GetField(String field) throws Exception {
		Object target = getObject();
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		return cls.getField(field).get(target);
	}

	private interface Call {
		Object run() throws Exception;
	}

	/** Rethrows what the called code threw. */
	private static Object invoke(Call call) throws Exception {
		try {
			return call.run();
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (args[i] == null ? t.isPrimitive() : !box(t).isInstance(args[i])) return false;
		}
		return true;
	}

	private static Class<?> box(Class<?> t) {
		if (!t.isPrimitive()) return t;
		return t == int.class ? Integer.class : t == boolean.class ? Boolean.class : t == long.class ? Long.class
				: t == float.class ? Float.class : t == double.class ? Double.class : t == char.class ? Character.class
				: t == byte.class ? Byte.class : Short.class;
	}
}
