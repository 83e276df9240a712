// Stand-in for Minecraft's Component (literal and translated text), for Typing Animation's build and tests.
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public interface Component extends FormattedText {
    /** The styled code points to draw, § codes consumed. */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit((style, text) -> StringDecomposer.iterateFormatted(text, style, sink)
            ? Optional.empty() : Optional.of(Boolean.FALSE), Style.EMPTY).isEmpty();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }
}
