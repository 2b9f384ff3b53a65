/* Stand-in for Minecraft's DrawContext (host, not part of the mod): keeps each drawn line of text with its height. */
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_332 {
    private record Line(int y, String text) {}

    private final List<Line> lines = new ArrayList<>();

    public void method_27534(Object textRenderer, class_2561 text, int centerX, int y, int color) {
        lines.add(new Line(y, text.getString()));
    }

    /** The host's part: the drawn lines from top to bottom. */
    public List<String> text() {
        return lines.stream().sorted(Comparator.comparingInt(Line::y)).map(Line::text).toList();
    }
}
