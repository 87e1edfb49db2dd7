// Stand-in for brigadier's RootCommandNode: the root of the tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Object parse(StringReader reader) {
        return null;
    }
}
