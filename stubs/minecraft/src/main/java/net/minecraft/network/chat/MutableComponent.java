// Stand-in for Minecraft's MutableComponent, for Typing Animation's build and tests.
package net.minecraft.network.chat;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /** %s, %2$s and %%, the argument forms of a translation. */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    /** The literal text, or the translation key when args is not null. */
    private final String text;
    private final Object[] args;

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        return args == null ? part(consumer, style, text) : visitTranslated(consumer, style);
    }

    /** Resolved at each visit, so a language loaded later still applies. */
    private <T> Optional<T> visitTranslated(StyledContentConsumer<T> consumer, Style own) {
        String template = Language.getInstance().getOrDefault(text);
        Matcher matcher = ARGUMENT.matcher(template);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            Optional<T> result = part(consumer, own, template.substring(end, matcher.start()));
            end = matcher.end();
            if (result.isPresent()) return result;
            if (matcher.group(2).equals("%")) {
                result = part(consumer, own, "%");
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // A missing argument leaves the placeholder as written.
                Object arg = index >= 0 && index < args.length ? args[index] : matcher.group();
                result = arg instanceof Component component ? component.visit(consumer, own)
                    : part(consumer, own, String.valueOf(arg));
            }
            if (result.isPresent()) return result;
        }
        return part(consumer, own, template.substring(end));
    }

    private static <T> Optional<T> part(StyledContentConsumer<T> consumer, Style style, String text) {
        return text.isEmpty() ? Optional.empty() : consumer.accept(style, text);
    }

    @Override
    public String toString() {
        return getString();
    }
}
