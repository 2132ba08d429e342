package com.leo.platformlib.tools;

import java.lang.reflect.Field;

public final class ReflectUtils {

    /**
     * Sets a field declared by the object's class or one of its superclasses, private ones too.
     */
    public static void setField(Object target, String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                Debug.e("ReflectUtils", "set " + name + " failed: " + e);
                return;
            }
        }
    }
}
