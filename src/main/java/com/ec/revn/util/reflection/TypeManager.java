/*
 * Collects the declared fields of a class and of all its superclasses, memoised through a
 * TypeCache. Default is a shared instance with its own cache.
 */
package com.ec.revn.util.reflection;

import com.ec.revn.util.Guard;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class TypeManager {

    public static final TypeManager Default = new TypeManager();

    private TypeCache cache;

    public TypeManager(TypeCache cache) {
        Guard.ensureArgumentIsNotNull("cache", cache);
        this.cache = cache;
    }

    public TypeManager() {
        cache = new TypeCache();
    }

    public Collection<Field> getAllFields(Class clazz) {

        // Null here means the class has not been collected yet.
        Collection<Field> fields = cache.getFields(clazz);
        if (fields == null) {
            fields = getAllFieldsRec(clazz);
            // The list is returned as collected, while the cache stores it keyed by field name.
            cache.put(clazz, fields);
        }

        return fields;
    }

    public Field getField(Class clazz, String field) {

        if (!cache.hasFields(clazz)) {
            // Fills the cache for the class so the lookup below also finds inherited fields; an
            // unknown name yields null.
            getAllFields(clazz); // init
        }

        return cache.getField(clazz, field);
    }

    private Collection<Field> getAllFieldsRec(Class clazz) {
        List<Field> list = new LinkedList<Field>();

        // Walks from the class up through getSuperclass until null, so the class's own fields come
        // first, then each ancestor's. Private and static fields are included, since
        // getDeclaredFields returns them.
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                list.add(f);
            }
        }

        return list;
    }

    public void clear() {
        cache.clear();
    }
}
