// Stand-in for brigadier's ArgumentCommandNode, for Typing Animation's build and tests.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;

    public ArgumentCommandNode(ArgumentType<T> type) {
        this.type = type;
    }

    @Override
    public boolean parse(StringReader reader) {
        type.parse(reader);
        return true;
    }
}
