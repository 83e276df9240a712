/*
 * Calls public no-argument getters on objects reached by reflection, caching each Method per
 * runtime class. It also reads a widget's lastActionTime field from the widget's class or any
 * superclass. plain() chains three getters to go from a widget to its editor, its text buffer and
 * that buffer's unformatted string. utf16Index converts positions counted in code points to the
 * char indices that String methods use.
 */
package dev.typinganimation.core.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Narrow compatibility boundary for the Scholar API. */
public final class ScholarAccess {
    private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<>() {
        @Override
        protected Map<String, Method> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Field> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private ScholarAccess() {}

    public static Object get(Object instance, String name) throws ReflectiveOperationException {
        if (instance == null) {
            // The getter name is included so that when a step in plain() yields null, the next
            // call reports which getter could not be reached.
            throw new ReflectiveOperationException("Missing Scholar API object: " + name);
        }
        Map<String, Method> methods = METHODS.get(instance.getClass());
        Method method = methods.get(name);
        if (method == null) {
            method = instance.getClass().getMethod(name);
            methods.put(name, method);
        }
        try {
            return method.invoke(instance);
        } catch (InvocationTargetException failure) {
            // Unwraps the getter's own exception so callers see a single checked failure type,
            // with the cause attached.
            throw new ReflectiveOperationException("Scholar getter failed: " + name,
                    failure.getCause());
        }
    }

    public static int number(Object instance, String name) throws ReflectiveOperationException {
        // Any Number return type is accepted and narrowed to int.
        return ((Number) get(instance, name)).intValue();
    }

    public static boolean flag(Object instance, String name) throws ReflectiveOperationException {
        return (Boolean) get(instance, name);
    }

    public static long lastActionTime(Object widget) throws ReflectiveOperationException {
        Map<String, Field> fields = FIELDS.get(widget.getClass());
        Field field = fields.get("lastActionTime");
        if (field == null) {
            Class<?> type = widget.getClass();
            // Searches from the concrete class up through its superclasses; the first declaration
            // found is made accessible and cached, so later calls read it directly.
            while (type != null) {
                try {
                    field = type.getDeclaredField("lastActionTime");
                    field.setAccessible(true);
                    fields.put("lastActionTime", field);
                    break;
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            if (field == null) {
                throw new NoSuchFieldException("Scholar lastActionTime");
            }
        }
        // Field.getLong also widens narrower integral fields such as int.
        return field.getLong(widget);
    }

    public static String plain(Object widget) throws ReflectiveOperationException {
        Object editor = get(widget, "getEditor");
        Object textBuffer = get(editor, "getString");
        return (String) get(textBuffer, "toStringWithoutFormatting");
    }

    /** Converts a Scholar code point index to the string API's UTF-16 index. */
    public static int utf16Index(String text, int codePointIndex) {
        if (text == null) {
            throw new IllegalArgumentException("Missing book text");
        }
        // Bounds are in code points, and the index may equal the count to address the end. E.g.
        // "a😀b" has 3 code points and 4 chars, and index 2 maps to char 3, just past the surrogate
        // pair.
        int count = text.codePointCount(0, text.length());
        if (codePointIndex < 0 || codePointIndex > count) {
            throw new IndexOutOfBoundsException("Scholar character index");
        }
        return text.offsetByCodePoints(0, codePointIndex);
    }
}
