/*
 * Copies an object into a new instance of a target class by matching field names. map starts the
 * copy, bean creates the target and walks its declared fields up the class chain, read fetches
 * each value from the source by getter or by field, and convert chooses for each value whether to
 * share it, rebuild a container or recurse into bean. One IdentityHashMap per map call records
 * each source already copied, so a cycle or a shared reference comes out as the same copied object
 * instead of looping forever.
 */
package com.lannetra.server.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;

/**
 * 按同名属性把对象复制成另一个类（或同一类）的新对象。嵌套的普通对象、集合与 Map 深复制；
 * 字符串、数值、日期、枚举、JPA 实体及没有无参构造的不可变值按引用共享。
 */
public class BeanMapper {

    /**
     * Returns null for a null source; each call starts a fresh identity map, so separate calls
     * never share copies.
     */
    public static <T> T map(Object source, Class<T> destinationClass) {
        return source == null ? null : destinationClass.cast(bean(source, destinationClass, new IdentityHashMap<>()));
    }

    public static <T> T copy(Object source, Class<T> destinationClass) {
        return map(source, destinationClass);
    }

    /**
     * Each element is mapped on its own with its own identity map; a null element becomes a null
     * entry, and the list keeps the source order.
     */
    public static <T> List<T> mapList(Collection<?> sourceList, Class<?> sourceClass, Class<T> destinationClass) {
        List<T> list = new ArrayList<>();
        for (Object source : sourceList) {
            list.add(map(source, destinationClass));
        }
        return list;
    }

    /**
     * Returns the earlier copy when this source was already reached during the current map call.
     */
    private static Object bean(Object source, Class<?> type, Map<Object, Object> done) {
        Object copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        Object target;
        try {
            // Requires a no-arg constructor that reflection can call without setAccessible;
            // otherwise the failure is rethrown as IllegalArgumentException.
            target = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
        // The target is registered before its fields are filled, so a cycle leading back to this
        // source resolves to this same target instead of recursing again.
        done.put(source, target);
        // Walks the target's class chain so inherited fields are filled too; Object itself is
        // skipped.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and final fields keep whatever the constructor gave them.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                try {
                    Object value = read(source, field.getName());
                    // A null source value leaves the target field's default in place instead of
                    // overwriting it with null.
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(target, convert(value, field.getGenericType(), done));
                    }
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // 源对象没有该属性，或类型对不上：不复制
                }
            }
        }
        return target;
    }

    /** 优先用 getter（Hibernate 代理的字段是空的），没有 getter 时读字段 */
    private static Object read(Object source, String name) throws ReflectiveOperationException {
        // Builds bean accessor names: field userId gives getUserId, then isUserId.
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[]{"get" + cap, "is" + cap}) {
            try {
                // getMethod finds only public methods, inherited ones included, so a non-public
                // getter falls through to direct field access.
                Method m = source.getClass().getMethod(getter);
                return m.invoke(source);
            } catch (NoSuchMethodException e) {
                // 试下一个
            }
        }
        // The field fallback searches the source's whole class chain and also reads private
        // fields.
        for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(source);
            } catch (NoSuchFieldException e) {
                // 查父类
            }
        }
        // Tells bean that the source has no such property, so the target field is skipped.
        throw new NoSuchFieldException(name);
    }

    private static Object convert(Object value, Type type, Map<Object, Object> done) {
        // Example: for a field typed List<Address>, raw is List and argument(type, 0) is Address,
        // so each element is copied into a new Address.
        Class<?> raw = raw(type);
        if (value instanceof Collection && Collection.class.isAssignableFrom(raw)) {
            // A Set-typed field gets a LinkedHashSet and other collections get an ArrayList, both
            // keeping source order, unless the declared type is a concrete class those defaults do
            // not fit.
            Collection<Object> result = container(raw, Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>());
            for (Object item : (Collection<?>) value) {
                result.add(item == null ? null : convert(item, argument(type, 0), done));
            }
            return result;
        }
        if (value instanceof Map && Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> result = container(raw, new LinkedHashMap<>());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys are kept as the same objects; only values are converted, using the map's
                // second type argument.
                result.put(e.getKey(), e.getValue() == null ? null : convert(e.getValue(), argument(type, 1), done));
            }
            return result;
        }
        // A primitive-typed field takes the boxed value as is, and a value already of the field's
        // type that counts as shared is not copied.
        if (raw.isPrimitive() || raw.isInstance(value) && shared(value)) {
            return value;
        }
        // A simple value of another type passes through unchanged, except that a String field gets
        // its text; for example, an Integer 5 becomes "5". Any other mismatch then fails in
        // field.set and is skipped.
        if (simple(value)) {
            return raw == String.class ? String.valueOf(value) : value;
        }
        // For an Object-typed field, or a value already of the field type, the copy keeps the
        // value's runtime class; otherwise a new instance of the declared type is filled from the
        // value.
        return bean(value, raw == Object.class || raw.isInstance(value) ? value.getClass() : raw, done);
    }

    /** 字段声明为具体容器类型时，按该类型新建；否则用默认容器 */
    @SuppressWarnings("unchecked")
    private static <C> C container(Class<?> raw, C fallback) {
        // Uses the default when the declared type accepts it, for example List, Set, Collection,
        // Map or HashMap; a concrete type such as TreeMap gets a new instance of its own.
        if (raw.isInstance(fallback)) {
            return fallback;
        }
        try {
            return (C) raw.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + raw.getName(), e);
        }
    }

    /**
     * Arrays count as simple, so they are shared by reference and not copied.
     */
    private static boolean simple(Object value) {
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date || value instanceof Temporal
                || value.getClass().isEnum() || value.getClass().isArray();
    }

    /**
     * JPA entities, found by checking the class and its superclasses, are shared, so copying does
     * not walk into their associations. A class without a no-arg constructor is also shared,
     * because bean could not create it.
     */
    private static boolean shared(Object value) {
        if (simple(value)) {
            return true;
        }
        Class<?> c = value.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            if (k.isAnnotationPresent(Entity.class)) {
                return true;
            }
        }
        try {
            c.getDeclaredConstructor();
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    /**
     * Wildcards and type variables fall back to Object, which makes convert keep the value's own
     * class.
     */
    private static Class<?> raw(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    /**
     * A raw, non-parameterized container gives Object for its elements.
     */
    private static Type argument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
