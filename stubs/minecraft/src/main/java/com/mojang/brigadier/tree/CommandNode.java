// Stand-in for brigadier's CommandNode, for Typing Animation's build and tests.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;

public abstract class CommandNode<S> {
    private final List<CommandNode<S>> children = new ArrayList<>();

    public void addChild(CommandNode<S> node) {
        children.add(node);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children;
    }

    /** Consumes this node's part at the cursor; returns false when the text there does not match. */
    public abstract boolean parse(StringReader reader);
}
