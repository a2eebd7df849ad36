/*
 * Caches reflected fields per class, as maps from field name to Field; TypeManager fills the cache
 * and reads from it.
 */
package com.ec.revn.util.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TypeCache {

    /**
     * Maps each class to its fields keyed by name; a class absent here has not been cached yet.
     */
    private Map<Class, Map<String, Field>> fields = new HashMap<Class, Map<String, Field>>();
    private Map<Class, Map<String, Method>> methods;

    public Collection<Field> getFields(Class clazz) {
        if (fields.containsKey(clazz)) {
            // Returns the live values view of the class's map, so a later put for the same class
            // shows up in it.
            return fields.get(clazz).values();
        }
        // Null, not an empty collection, marks a class that was never put; TypeManager treats this
        // as a cache miss.
        return null;
    }

    public boolean hasFields(Class clazz) {
        return fields.containsKey(clazz);
    }

    public Field getField(Class clazz, String fieldName) {
        if (fields.containsKey(clazz)) {
            return fields.get(clazz).get(fieldName);
        }
        return null;
    }

    /**
     * Merges into any existing entry for the class, and a field whose name is already present
     * replaces it. With fields listed subclass first, a superclass field named like a subclass
     * field is the one left cached. For example, if B extends A and both declare id, A.id is
     * cached under "id".
     */
    public void put(Class clazz, Collection<Field> fields) {

        Map<String, Field> cachedFields = getOrCreateFieldCache(clazz);

        for (Field f : fields) {
            cachedFields.put(f.getName(), f);
        }
    }

    public void clear(Class clazz) {
        fields.remove(clazz);
    }

    public void clear() {
        fields.clear();
    }

    private Map<String, Field> getOrCreateFieldCache(Class clazz) {
        Map<String, Field> cache = fields.get(clazz);

        if (cache == null) {
            cache = new HashMap<String, Field>();
            fields.put(clazz, cache);
        }

        return cache;
    }
}
