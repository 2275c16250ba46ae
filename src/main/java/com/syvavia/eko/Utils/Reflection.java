package com.syvavia.eko.Utils;

import java.lang.reflect.Field;

public class Reflection {

    /**
     * Reads a field declared by cls, private ones included, from obj.
     */
    public static Object getField(String name, Object obj, Class<?> cls) throws NoSuchFieldException, IllegalAccessException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }
}
