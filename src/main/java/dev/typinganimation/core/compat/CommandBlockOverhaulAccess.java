/*
 * Reads private fields of an editor whose class is, or extends, the class named by WIDGET, and
 * calls public no-argument methods on its "accessor" field, caching each Field and Method per
 * runtime class. Fields are taken only from the WIDGET class itself, never from a subclass or a
 * further superclass. lineStarts checks that a list of wrapped display lines joins back into
 * exactly the editor text and returns the index where each line begins.
 */
package dev.typinganimation.core.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandBlockOverhaulAccess {
    public static final String WIDGET =
            "me.cyanhana.commandblockuioverhaul.ui.ModMultiLineEditBox";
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

    private CommandBlockOverhaulAccess() {}

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // A null owner is reported as a checked reflective failure before getClass() is reached.
        if (owner == null) {
            throw new ReflectiveOperationException("Missing command editor");
        }
        Map<String, Field> fields = FIELDS.get(owner.getClass());
        Field field = fields.get(name);
        if (field == null) {
            Class<?> type = owner.getClass();
            // Climbs to the WIDGET class by name so the field is read from that class; any other
            // object fails with a reflective error instead of reading a same-named field
            // elsewhere.
            while (type != null && !WIDGET.equals(type.getName())) {
                type = type.getSuperclass();
            }
            if (type == null) {
                throw new ReflectiveOperationException("Not a CommandBlockUIOverhaul editor");
            }
            field = type.getDeclaredField(name);
            field.setAccessible(true);
            fields.put(name, field);
        }
        return field.get(owner);
    }

    public static int number(Object owner, String name) throws ReflectiveOperationException {
        return ((Number) field(owner, name)).intValue();
    }

    public static Object accessor(Object owner, String name)
            throws ReflectiveOperationException {
        Object target = field(owner, "accessor");
        Map<String, Method> methods = METHODS.get(target.getClass());
        Method method = methods.get(name);
        if (method == null) {
            // Unlike field(), this uses getMethod, so only public methods are found, including
            // inherited ones.
            method = target.getClass().getMethod(name);
            methods.put(name, method);
        }
        return method.invoke(target);
    }

    public static int[] lineStarts(String value, List<String> lines) {
        int[] starts = new int[lines.size()];
        int offset = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Each line must appear in value at the running offset, e.g. value "abcdef" with lines
            // "abc" and "def" gives starts {0, 3}, while lines "abc" and "dx" fail here.
            if (line == null || !value.startsWith(line, offset)) {
                throw new IllegalArgumentException("Command editor layout changed the underlying text");
            }
            starts[i] = offset;
            offset += line.length();
            // A line boundary between a high and a low surrogate means one code point was cut in
            // two, so the layout is rejected.
            if (offset > 0 && offset < value.length()
                    && Character.isHighSurrogate(value.charAt(offset - 1))
                    && Character.isLowSurrogate(value.charAt(offset))) {
                throw new IllegalArgumentException("Command editor split a surrogate pair");
            }
        }
        // Lines that match but stop short, such as just "abc" for "abcdef", leave text uncovered;
        // an empty value with no lines returns an empty array.
        if (offset != value.length()) {
            throw new IllegalArgumentException("Incomplete command editor layout");
        }
        return starts;
    }
}
