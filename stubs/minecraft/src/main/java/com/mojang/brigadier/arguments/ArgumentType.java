// Stand-in for brigadier's ArgumentType, for Typing Animation's build and tests.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /** Reads the value at the cursor; throws IllegalArgumentException when the text does not fit. */
    T parse(StringReader reader);
}
