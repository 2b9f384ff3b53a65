/* Stand-in for Fabric API's type of the same name (host, not part of the mod). */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {}

    /** The screen's own button list: what is added here is shown and can be pressed. */
    public static List<class_4185> getButtons(class_437 screen) {
        return screen.buttons;
    }
}
