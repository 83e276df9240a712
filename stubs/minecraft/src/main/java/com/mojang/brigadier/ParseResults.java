// Stand-in for brigadier's ParseResults, for Typing Animation's build and tests.
package com.mojang.brigadier;

/** The reader left after the last node a parse matched. */
public class ParseResults<S> {
    private final StringReader reader;

    public ParseResults(StringReader reader) {
        this.reader = reader;
    }

    public StringReader getReader() { return reader; }
}
