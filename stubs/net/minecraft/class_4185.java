/* Stand-in for Minecraft's ButtonWidget (host, not part of the mod): a labelled button that runs its action when pressed. */
package net.minecraft;

import java.util.function.Consumer;

public class class_4185 {
    public final class_2561 message;
    final int x;
    final int y;
    final int width;
    private final Consumer<class_4185> onPress;

    private class_4185(Builder b) {
        this.message = b.message;
        this.onPress = b.onPress;
        this.x = b.x;
        this.y = b.y;
        this.width = b.width;
    }

    public static Builder method_46430(class_2561 message, Consumer<class_4185> onPress) {
        return new Builder(message, onPress);
    }

    /** The host's part: a click on the button. */
    public void press() {
        onPress.accept(this);
    }

    public static final class Builder {
        private final class_2561 message;
        private final Consumer<class_4185> onPress;
        private int x, y, width;

        private Builder(class_2561 message, Consumer<class_4185> onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            return this;
        }

        /** The stand-in shows no tooltips. */
        public Builder method_46436(class_7919 tooltip) {
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(this);
        }
    }
}
