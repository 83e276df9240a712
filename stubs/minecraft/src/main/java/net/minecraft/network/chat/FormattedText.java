// Stand-in for Minecraft's FormattedText (text as styled parts), for Typing Animation's build and tests.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Visits the parts in order; a consumer result that is present stops the visit and is returned. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** The raw text of all parts. */
    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, part) -> {
            text.append(part);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
