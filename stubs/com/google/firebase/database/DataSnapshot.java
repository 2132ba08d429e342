// Stand-in for Firebase Realtime Database (not served): an immutable copy of one node, mapped to Java values and beans.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    /** A node becomes a HashMap of its children; leaves are String, Long, Double or Boolean. */
    public Object getValue() {
        return toJava(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    @SuppressWarnings("unchecked")
    private static Object toJava(Object node) {
        // Nodes whose keys look like array indexes stay maps here, whereas Firebase's getValue()
        // can return a List for such array-like data.
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            out.put(e.getKey(), toJava(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type)) return toJava(node);
        if (type == String.class) return node instanceof Map ? null : node.toString();
        if (type == Boolean.class || type == boolean.class) return (Boolean) node;
        if (type == Long.class || type == long.class) return ((Number) node).longValue();
        if (type == Integer.class || type == int.class) return ((Number) node).intValue();
        if (type == Double.class || type == double.class) return ((Number) node).doubleValue();
        if (type == Float.class || type == float.class) return ((Number) node).floatValue();
        if (List.class.isAssignableFrom(type)) return new ArrayList<>(((Map<String, Object>) toJava(node)).values());
        // Failures are thrown as IllegalArgumentException in this stub, while Firebase throws
        // DatabaseException when a value cannot be converted.
        if (!(node instanceof Map)) throw new IllegalArgumentException("Can't convert " + node + " to " + type.getName());
        try {
            java.lang.reflect.Constructor<?> init = type.getDeclaredConstructor();
            init.setAccessible(true);
            Object bean = init.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                String name = e.getKey();
                Method setter = null;
                for (Method m : type.getMethods()) {
                    if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + name)) setter = m;
                }
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                for (Field f : type.getFields()) {
                    if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                        f.set(bean, convert(e.getValue(), f.getType()));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Can't convert to " + type.getName(), ex);
        }
    }

    /** Turns a written Java value into tree form: maps and lists become nodes, numbers Long or Double. */
    @SuppressWarnings("unchecked")
    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        Map<String, Object> node = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<Object>) v) {
                Object child = toTree(o);
                if (child != null) node.put(String.valueOf(i), child);
                i++;
            }
        } else {
            // Any other object, such as a bean, is refused in this stub, whereas Firebase stores
            // such classes by reading their public getters and fields.
            throw new IllegalArgumentException("Can't store " + v.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }
}
