// Stand-in for brigadier's ArgumentCommandNode, for Typing Animation's build and tests.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    @Override
    public boolean parse(StringReader reader) {
        int start = reader.getCursor();
        try {
            type.parse(reader);
            return true;
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            return false;
        }
    }
}
