/* Stand-in for Brigadier's type of the same name (host, not part of the mod): the stand-in has no command source. */
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
