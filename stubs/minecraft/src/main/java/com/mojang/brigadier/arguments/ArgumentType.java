// Stand-in for brigadier's ArgumentType, for Typing Animation's build and tests.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /** Reads the value at the cursor. */
    T parse(StringReader reader);
}
