/* Stand-in for Minecraft's Screen (host, not part of the mod): a title, buttons and what it draws. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    public final class_2561 title;
    /** The screen's widgets, drawn and pressed by the host. */
    public final List<class_4185> buttons = new ArrayList<>();
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public Object field_22793;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Adds the screen's widgets; called by the client each time the screen opens. */
    protected void method_25426() {
    }

    /** Draws the widgets, each with its number for the launcher's "click N". */
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < buttons.size(); i++) {
            class_4185 b = buttons.get(i);
            g.method_27534(field_22793, class_2561.method_43470("[" + (i + 1) + "] " + b.message.getString()),
                    b.x + b.width / 2, b.y + 6, 0xFFFFFFFF);
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    protected <T extends class_4185> T method_37063(T widget) {
        buttons.add(widget);
        return widget;
    }
}
