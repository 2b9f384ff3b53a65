/* Stand-in for Minecraft's Text (host, not part of the mod): plain text with appended parts, no styles. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2561 {
    private final String text;
    private final List<class_2561> appended = new ArrayList<>();

    private class_2561(String text) {
        this.text = text;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /**
     * The format is ignored here, while the game's text applies it to its style.
     */
    public class_2561 method_27692(class_124 format) {
        return this;
    }

    public class_2561 method_27695(class_124... formats) {
        return this;
    }

    public class_2561 method_10852(class_2561 part) {
        appended.add(part);
        return this;
    }

    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 part : appended) sb.append(part.getString());
        return sb.toString();
    }
}
