/* Stand-in for Brigadier's type of the same name (host, not part of the mod). */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a typed line such as "configsync hochladen" through the registered literals. */
    public int execute(String input) {
        List<LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = level.stream().filter(n -> n.literal.equals(word)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unbekannter Befehl: " + input));
            level = node.children;
        }
        if (node == null || node.command == null) throw new IllegalArgumentException("Unvollständiger Befehl: " + input);
        return node.command.run(new CommandContext<>());
    }
}
