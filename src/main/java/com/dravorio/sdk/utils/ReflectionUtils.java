/*
 * Wraps java.lang.reflect lookups by class name. The existence checks catch the lookup exceptions
 * and return false. The creation and call helpers pass reflection exceptions on to the caller.
 * invokeStaticMethod and both invokeInstanceMethod overloads all go through invokeMethod, which
 * finds a public method by name and exact parameter types and invokes it on the given target, with
 * null used for a static call.
 */
package com.dravorio.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Util for reflection.
 */
public final class ReflectionUtils {
    public static Class forName(String className) throws ClassNotFoundException {
        // Loading by name also runs the class's static initializer.
        return Class.forName(className);
    }

    /**
     * 判断class是否存在
     *
     * @param className class路径名
     * @return boolean 存在true,反之为false
     */
    public static boolean classExists(String className) {
        try {
            // A missing class is logged with its stack trace and reported as false.
            Class<?> cls = Class.forName(className);
            if (cls != null) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断方法是否存在
     *
     * @param className  类路径名
     * @param methodName 方法名
     * @return boolean
     */
    public static boolean methodExists(String className, String methodName) {
        try {
            Class cls = Class.forName(className);
            // getMethod without parameter types finds only a public no-argument method, inherited
            // ones included, so a method that takes arguments reports false.
            Method method = cls.getMethod(methodName);
            if (null != method) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Object createInstance(String className, Class[] parameterTypes, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Class<?> cls = Class.forName(className);
        // Only public constructors are found, and parameterTypes must match the declared types
        // exactly.
        return cls.getConstructor(parameterTypes).newInstance(args);
    }

    public static Object createDefaultInstance(String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return createDefaultInstance(forName(className));
    }

    public static Object createDefaultInstance(Class clazz) throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor.
        return clazz.newInstance();
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Class<?> cls = Class.forName(className);
        return invokeMethod(cls, methodName, null, parameterTypes, args);
    }

    public static Object invokeInstanceMethod(String className, String methodName, Class[] parameterTypes,
                                              Object... args) throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        Class<?> cls = Class.forName(className);
        // A fresh instance is created for each call with the no-argument constructor, so no state
        // carries over between calls.
        return invokeMethod(cls, methodName, createDefaultInstance(className), parameterTypes, args);
    }

    public static Object invokeInstanceMethod(Object object, String methodName, Class[] parameterTypes,
                                              Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> cls = object.getClass();
        return invokeMethod(cls, methodName, object, parameterTypes, args);
    }

    private static Object invokeMethod(Class clazz, String methodName, Object object, Class[] parameterTypes,
                                       Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Lookup covers public methods, inherited ones included; an exception thrown by the target
        // method arrives wrapped in InvocationTargetException.
        Method method = clazz.getMethod(methodName, parameterTypes);
        return method.invoke(object, args);
    }
}
