/*
 * Reaches non-public platform members through java.lang.reflect and makes each one accessible
 * before use. The methods look up members declared on the given class itself, not inherited ones.
 * Every reflection failure is passed on to the caller as an exception.
 */
package com.solmetro.gd.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Access to members the platform does not make public. Wrapper classes given as parameter
 * types (Integer.class) also match the primitive parameter (int).
 */
public final class ReflectionUtils
{
  public static Object invokeMethod(Class<?> clazz, Object target, String name, Class<?>[] types, Object... args) throws Exception
  {
    Method method;
    try
    {
      method = clazz.getDeclaredMethod(name, types);
    }
    catch (NoSuchMethodException e)
    {
      // The retry maps every wrapper type to its primitive at once; for example, {Integer.class,
      // String.class} becomes {int.class, String.class}.
      method = clazz.getDeclaredMethod(name, primitives(types));
    }
    method.setAccessible(true);
    // For a static method the target may be null.
    return method.invoke(target, args);
  }

  public static Object getField(Class<?> clazz, Object target, String name) throws Exception
  {
    Field field = clazz.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  public static void setField(Class<?> clazz, Object target, String name, Object value) throws Exception
  {
    Field field = clazz.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  public static Class<?> findClass(String name) throws ClassNotFoundException
  {
    // Class.forName also initializes the class.
    return Class.forName(name);
  }

  public static Object newInstance(String className, Class<?>[] types, Object... args) throws Exception
  {
    // Constructors are matched on the exact types only; there is no retry with primitive types.
    Constructor<?> constructor = findClass(className).getDeclaredConstructor(types);
    constructor.setAccessible(true);
    return constructor.newInstance(args);
  }

  private static Class<?>[] primitives(Class<?>[] types)
  {
    // Null types are passed through unchanged, which getDeclaredMethod treats as no parameters.
    if (types == null) {
      return null;
    }
    Class<?>[] result = new Class<?>[types.length];
    for (int i = 0; i < types.length; i++)
    {
      Class<?> t = types[i];
      result[i] = t == Integer.class ? int.class : t == Boolean.class ? boolean.class : t == Long.class ? long.class
          : t == Float.class ? float.class : t == Short.class ? short.class : t == Character.class ? char.class
          : t == Byte.class ? byte.class : t == Double.class ? double.class : t;
    }
    return result;
  }
}
