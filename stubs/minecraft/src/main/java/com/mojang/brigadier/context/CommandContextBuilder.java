// Stand-in for brigadier's CommandContextBuilder, for Typing Animation's build and tests.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        return this;
    }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
}
