package com.daltetra.hproxy.utils;

import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.commons.lang.reflect.MethodUtils;

/**
 * Reaches classes, methods and fields by name, resolving class names through one class loader.
 * Methods and constructors are picked by the arguments given (boxed primitives and null
 * included). Each call throws when the class, the member or the access to it is missing.
 */
public class Reflector {
	private final ClassLoader loader;

	public Reflector(ClassLoader loader) {
		this.loader = loader;
	}

	public Object callStatic(String className, String method, Object... args) throws Exception {
		return MethodUtils.invokeStaticMethod(load(className), method, args, types(args));
	}

	public Object call(Object target, String method, Object... args) throws Exception {
		// Only public methods are found; the argument types pick the overload, and boxed arguments
		// fit primitive parameters.
		return MethodUtils.invokeMethod(target, method, args, types(args));
	}

	public Object newInstance(String className, Object[] args) throws Exception {
		return ConstructorUtils.invokeConstructor(load(className), args, types(args));
	}

	/** Reads a static field, private ones included. */
	public Object getStaticAttribute(String className, String field) throws Exception {
		return FieldUtils.readStaticField(load(className), field, true);
	}

	/** Writes a static field, private ones included. */
	public void setStaticAttribute(String className, String field, Object value) throws Exception {
		FieldUtils.writeStaticField(load(className), field, value, true);
	}

	/** The arguments' classes, null for a null argument, which fits any parameter of an object type. */
	private static Class<?>[] types(Object[] args) {
		// args must not be null: a bare null as the only vararg throws here, so pass (Object)
		// null.
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i] == null ? null : args[i].getClass();
		}
		return types;
	}

	private Class<?> load(String className) throws ClassNotFoundException {
		// The class is initialized on load, so its static initializer runs here.
		return Class.forName(className, true, loader);
	}
}
