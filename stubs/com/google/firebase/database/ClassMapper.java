// Part of the firebase-database stand-in (no registry serves firebase-database): maps stored data
// onto model classes the way Firebase's CustomClassMapper does. A class is made with its no-argument
// constructor; its properties are the public fields and public getters (getX/isX) not marked
// @Exclude; for each stored key a setter of that property (any visibility) is called if there is
// one, otherwise its field is set, otherwise the key is ignored. Numbers convert between Long,
// Integer and Double; a Map goes to a HashMap<String, V> or to a nested class.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ClassMapper {

    private static final String TAG = "ClassMapper";

    private ClassMapper() {
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) deserialize(value, type);
    }

    @SuppressWarnings("unchecked")
    private static Object deserialize(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            if (!Map.class.isAssignableFrom(raw)) {
                // A List<T> field arrives here as List.class and is refused at the generic-class
                // check below with IllegalStateException. Firebase's CustomClassMapper turns a
                // stored list into a List field.
                return deserialize(value, raw);
            }
            if (parameterized.getActualTypeArguments()[0] != String.class) {
                throw new IllegalStateException("Only Maps with string keys are supported, but found Map with key type "
                        + parameterized.getActualTypeArguments()[0]);
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : expectMap(value, type).entrySet()) {
                map.put(entry.getKey(), deserialize(entry.getValue(), parameterized.getActualTypeArguments()[1]));
            }
            return map;
        }
        if (!(type instanceof Class)) {
            throw new IllegalStateException("Type not supported: " + type);
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            if (!(value instanceof Map)) {
                return value;
            }
            HashMap<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), deserialize(entry.getValue(), Object.class));
            }
            return copy;
        } else if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            if (cls == String.class ? value instanceof String : value instanceof Boolean) {
                return value;
            }
        } else if (cls == Long.class || cls == long.class) {
            if (value instanceof Number && inRange(value, Long.MIN_VALUE, Long.MAX_VALUE)) {
                return ((Number) value).longValue();
            }
        } else if (cls == Integer.class || cls == int.class) {
            if (value instanceof Number && inRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE)) {
                return ((Number) value).intValue();
            }
        } else if (cls == Double.class || cls == double.class) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        } else if (cls == Float.class || cls == float.class) {
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
        } else if (cls.isEnum()) {
            if (value instanceof String) {
                // An unknown constant name throws IllegalArgumentException from Enum.valueOf.
                // Firebase's mapper reports it as a DatabaseException instead.
                return Enum.valueOf((Class<Enum>) cls, (String) value);
            }
        } else if (cls.isArray() || cls.isPrimitive() || cls.getTypeParameters().length > 0) {
            throw new IllegalStateException("Class " + cls.getName() + " is not supported here");
        } else {
            return toBean(expectMap(value, cls), cls);
        }
        // Every conversion failure here is an IllegalStateException, while Firebase's
        // CustomClassMapper throws DatabaseException. A catch of DatabaseException around a
        // conversion therefore never sees these failures in this stub.
        throw new IllegalStateException("Failed to convert value of type " + value.getClass().getName()
                + " to " + cls.getSimpleName());
    }

    private static boolean inRange(Object number, double min, double max) {
        double value = ((Number) number).doubleValue();
        return value >= min && value <= max;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> expectMap(Object value, Type type) {
        if (!(value instanceof Map)) {
            throw new IllegalStateException("Expected a Map while deserializing to " + type + ", but got a "
                    + value.getClass());
        }
        return (Map<String, Object>) value;
    }

    private static Object toBean(Map<String, Object> values, Class<?> cls) {
        // property names, by lower-case name
        Map<String, String> properties = new HashMap<>();
        // @PropertyName is never read, so property names come only from getter names and public
        // field names. Firebase renames a property after that annotation.
        for (Method method : cls.getMethods()) {
            if ((method.getName().startsWith("get") || method.getName().startsWith("is"))
                    && method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() != void.class && method.getParameterTypes().length == 0
                    && !method.isAnnotationPresent(Exclude.class)) {
                String name = propertyName(method.getName());
                properties.put(name.toLowerCase(Locale.US), name);
            }
        }
        for (Field field : cls.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                    && !field.isAnnotationPresent(Exclude.class)) {
                properties.put(field.getName().toLowerCase(Locale.US), field.getName());
            }
        }
        Map<String, Method> setters = new HashMap<>();
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String name = propertyName(method.getName());
                if (method.getName().startsWith("set") && !Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() == void.class && method.getParameterTypes().length == 1
                        && !method.isAnnotationPresent(Exclude.class)
                        && name.equals(properties.get(name.toLowerCase(Locale.US))) && !setters.containsKey(name)) {
                    method.setAccessible(true);
                    setters.put(name, method);
                }
            }
            for (Field field : c.getDeclaredFields()) {
                String name = field.getName();
                if (!Modifier.isStatic(field.getModifiers()) && name.equals(properties.get(name.toLowerCase(Locale.US)))
                        && !fields.containsKey(name)) {
                    field.setAccessible(true);
                    fields.put(name, field);
                }
            }
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Method setter = setters.get(entry.getKey());
                Field field = fields.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(bean, deserialize(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, deserialize(entry.getValue(), field.getGenericType()));
                } else {
                    Log.w(TAG, "No setter/field for " + entry.getKey() + " found on class " + cls.getName());
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not deserialize " + cls.getName(), e);
        }
    }

    /** "getTagsIds" -> "tagsIds", "isURLValid" -> "urlvalid": prefix dropped, leading capitals lowered. */
    private static String propertyName(String methodName) {
        String name = methodName.replaceFirst("^(get|set|is)", "");
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
