// Stand-in for brigadier's ParseResults, for Typing Animation's build and tests.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;

/** The nodes a parse matched and the reader left after the last match. */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader) {
        this.context = context;
        this.reader = reader;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    public StringReader getReader() { return reader; }
}
