/*
 * Reads private fields and no-argument accessor methods of an editor object by reflection, caching
 * each resolved Field and Method per runtime class so each lookup walk runs once per class and
 * name. field() searches the concrete class and then its superclasses. accessor() reads the
 * object's "accessor" field through field() and calls a method on it. number() and flag() unwrap
 * field values, and two pure helpers map drawn columns to indices in the editor's text.
 */
package dev.typinganimation.core.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BetterCommandBlockAccess {
    /**
     * ClassValue gives each runtime class its own concurrent map, keyed here by field name and in
     * METHODS by the modern method name.
     */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Field> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<>() {
        @Override
        protected Map<String, Method> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private BetterCommandBlockAccess() {}

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Map<String, Field> cache = FIELDS.get(owner.getClass());
        Field field = cache.get(name);
        if (field == null) {
            Class<?> type = owner.getClass();
            // getDeclaredField only sees fields declared on that exact class, so the walk moves up
            // one superclass per miss until it finds the field or runs past Object.
            while (type != null) {
                try {
                    field = type.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            if (field == null) {
                throw new NoSuchFieldException(name);
            }
            // The Field is made accessible before it is cached, so every cached entry can read
            // private fields directly.
            field.setAccessible(true);
            cache.put(name, field);
        }
        return field.get(owner);
    }

    public static Object accessor(Object owner, String modern, String legacy)
            throws ReflectiveOperationException {
        Object accessor = field(owner, "accessor");
        Map<String, Method> cache = METHODS.get(accessor.getClass());
        Method method = cache.get(modern);
        if (method == null) {
            // The modern name is tried first and the legacy name second; the result is cached
            // under the modern name, so later calls skip both lookups.
            try {
                method = accessor.getClass().getMethod(modern);
            } catch (NoSuchMethodException missing) {
                method = accessor.getClass().getMethod(legacy);
            }
            cache.put(modern, method);
        }
        try {
            return method.invoke(accessor);
        } catch (InvocationTargetException failure) {
            // Unwraps the called method's own exception and rethrows it as a checked reflective
            // failure that names the accessor.
            throw new ReflectiveOperationException(
                    "Better Command Block UI accessor failed: " + modern, failure.getCause());
        }
    }

    public static int number(Object owner, String field) throws ReflectiveOperationException {
        return ((Number) field(owner, field)).intValue();
    }

    public static boolean flag(Object owner, String field) throws ReflectiveOperationException {
        return (Boolean) field(owner, field);
    }

    public static int sourceIndex(int textOffset, int indentation, int horizontalScroll, int segmentOffset) {
        // Maps a drawn position to a text index, e.g. textOffset 10, horizontalScroll 2,
        // indentation 4 and segmentOffset 3 give 10 + 2 - 4 + 3 = 11.
        return textOffset + horizontalScroll - indentation + segmentOffset;
    }

    public static int virtualPrefix(int indentation, int horizontalScroll, int segmentOffset, int length) {
        // Counts leading chars of a segment that fall in indentation, clamped to [0, length], e.g.
        // indentation 4, scroll 1, segment offset 0 and length 10 give 3.
        return Math.max(0, Math.min(length, indentation - horizontalScroll - segmentOffset));
    }
}
