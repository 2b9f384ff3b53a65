/* Stand-in for Minecraft's GameMenuScreen (host, not part of the mod): the pause menu. */
package net.minecraft;

public class class_433 extends class_437 {
    public class_433() {
        super(class_2561.method_43470("Spielmenü"));
    }
}
