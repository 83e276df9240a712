// Stand-in for brigadier's CommandDispatcher (register builds the tree, parse walks it), for Typing Animation's build and tests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>() {
        @Override
        public boolean parse(StringReader reader) {
            return true;
        }
    };

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks from the root: each step takes the first child that matches after one separating space.
     * It stops at the first part no child matches; the reader then holds the rest.
     */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandNode<S> node = root;
        walk:
        while (reader.canRead()) {
            int start = reader.getCursor();
            int begin = node == root ? start : start + 1;
            if (node != root && reader.peek() != ' ') break;
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(begin);
                if (child.parse(reader)) {
                    node = child;
                    continue walk;
                }
            }
            reader.setCursor(start);
            break;
        }
        return new ParseResults<>(reader);
    }
}
