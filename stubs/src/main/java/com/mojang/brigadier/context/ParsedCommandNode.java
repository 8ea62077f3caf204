// Stand-in for Mojang Brigadier's com.mojang.brigadier.context.ParsedCommandNode.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched by the parser and the input range [start, end) it consumed. */
public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {
}
