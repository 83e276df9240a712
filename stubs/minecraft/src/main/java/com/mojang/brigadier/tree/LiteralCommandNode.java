// Stand-in for brigadier's LiteralCommandNode, for Typing Animation's build and tests.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal) {
        this.literal = literal;
    }

    /** The literal must be followed by the end of the input or a space. */
    @Override
    public boolean parse(StringReader reader) {
        String rest = reader.getRemaining();
        if (!rest.startsWith(literal) || rest.length() > literal.length() && rest.charAt(literal.length()) != ' ') return false;
        reader.setCursor(reader.getCursor() + literal.length());
        return true;
    }
}
