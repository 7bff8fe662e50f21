/*
 * Finds a method or field by name on the target's class or its superclasses, makes it accessible,
 * and then invokes, reads or writes it. A Class passed as the target stands for that class's
 * static members, so the receiver becomes null. A method is chosen by name and by whether its
 * parameters accept the given arguments by count and runtime type. Failures surface as the
 * reflection exceptions each public method declares.
 */
package com.elrora.android.MeshClient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods and reads or writes fields that the SDK hides or that older devices lack.
 * A Class as the target means a static member of that class.
 */
public class Reflect {
	public static Object call(Object target, String method, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Any target other than a Class is looked up on its own runtime class, so a subclass's
		// override is found first.
		return callOnClass(classOf(target), target, method, args);
	}

	public static Object callOnClass(Class<?> cls, Object target, String method, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Each level from cls up to Object is tried in turn, so the nearest declaration wins;
		// superclasses' private methods are reachable because getDeclaredMethods lists them.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			Method m = findMethod(c.getDeclaredMethods(), method, args);
			if (m == null) {
				// getMethods adds public methods inherited from interfaces, which no superclass's
				// declared methods include.
				m = findMethod(c.getMethods(), method, args);
			}
			if (m != null) {
				m.setAccessible(true);
				// Method.invoke takes null as the receiver of a static method; an exception thrown
				// by the method itself comes back wrapped in InvocationTargetException.
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + method);
	}

	public static Object get(Object target, String field) throws NoSuchFieldException, IllegalAccessException {
		return findField(classOf(target), field).get(target instanceof Class ? null : target);
	}

	public static void set(Object target, String field, Object value) throws NoSuchFieldException, IllegalAccessException {
		findField(classOf(target), field).set(target instanceof Class ? null : target, value);
	}

	/**
	 * Whether cls has a method of that name, of any signature.
	 */
	public static boolean hasAny(Class<?> cls, String method) {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(method)) {
				return true;
			}
		}
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Class<?> classOf(Object target) {
		return target instanceof Class ? (Class<?>) target : target.getClass();
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		// Only the superclass chain is searched, so a field declared on an interface is not found,
		// and a subclass's field hides a same-named one above it.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}

	private static Method findMethod(Method[] methods, String name, Object[] args) {
		for (Method m : methods) {
			// The first acceptable method in array order wins, and that order is unspecified, so
			// two overloads that both accept the arguments may be picked either way.
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i].isPrimitive() ? boxed(types[i]) : types[i];
			// For args (5, null) against (int, String), Integer matches the boxed int and null
			// fits the reference type; against (int, long) the null fails the primitive. There is
			// no widening, so an Integer never matches a long parameter.
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> boxed(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == double.class) return Double.class;
		if (primitive == float.class) return Float.class;
		if (primitive == short.class) return Short.class;
		if (primitive == byte.class) return Byte.class;
		// A parameter type can't be void, so char is the only primitive that reaches this line.
		return Character.class;
	}
}
