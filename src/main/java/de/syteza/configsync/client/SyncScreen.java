/*
 * Dialog that shows one Check from ConfigSyncClient: the draw method writes the server state, this
 * PC's status and the advice, and the init method stacks buttons in a centred column. Each action
 * button first returns to the parent screen and then starts the download or upload, and the hint
 * under the buttons is placed using the same button count.
 */
package de.syteza.configsync.client;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Dialog, in den Menüs und nach dem Beitreten zu sehen. */
public class SyncScreen extends class_437 {

    /**
     * Server times are epoch milliseconds and are shown in the system time zone.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy 'um' HH:mm").withZone(ZoneId.systemDefault());
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * May be null when opened from the tick handler; closing then sets the screen to null.
     */
    private final class_437 parent;
    private final ConfigSyncClient.Check check;

    public SyncScreen(class_437 parent, ConfigSyncClient.Check check) {
        super(class_2561.method_43470("Config-Sync"));
        this.parent = parent;
        this.check = check;
    }

    @Override
    protected void method_25426() {
        // A 280-pixel column centred horizontally, starting 10 pixels below the middle, one row
        // every 24 pixels.
        int w = 280, x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 + 10;
        ConfigSyncClient.Advice a = check.advice();

        // The download button exists only when the server holds a state, so there are three
        // buttons or two.
        if (check.server().has()) {
            // The recommended action is marked; on CONFLICT neither action is marked.
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470(label("Herunterladen  (Server → dieser PC)",
                            a == ConfigSyncClient.Advice.DOWNLOAD)),
                    b -> { field_22787.method_1507(parent); ConfigSyncClient.download(); })
                    .method_46434(x, y, w, 20).method_46431());
            y += 24;
        }
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(label("Hochladen  (dieser PC → Server)",
                        a == ConfigSyncClient.Advice.UPLOAD || a == ConfigSyncClient.Advice.FIRST_UPLOAD)),
                b -> { field_22787.method_1507(parent); ConfigSyncClient.upload(); })
                .method_46434(x, y, w, 20).method_46431());
        y += 24;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Nichts tun"), b -> method_25419())
                .method_46434(x, y, w, 20).method_46431());
    }

    /**
     * Example: recommended "Hochladen" becomes "» Hochladen «".
     */
    private static String label(String text, boolean recommended) {
        return recommended ? "» " + text + " «" : text;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        // Text starts 78 pixels above the middle, with line steps of 18, 12 and 18 pixels.
        int cx = this.field_22789 / 2, y = this.field_22790 / 2 - 78;
        g.method_27534(this.field_22793,
                class_2561.method_43470("Config-Sync").method_27695(class_124.field_1065, class_124.field_1067), cx, y, WHITE);
        y += 18;

        if (check.server().has()) {
            // An empty device name is shown as "?".
            String dev = check.server().device().isEmpty() ? "?" : check.server().device();
            g.method_27534(this.field_22793, class_2561.method_43470("Server: Stand vom "
                    + FMT.format(Instant.ofEpochMilli(check.server().time())) + " (von „" + dev + "“)"), cx, y, WHITE);
        } else {
            g.method_27534(this.field_22793,
                    class_2561.method_43470("Auf dem Server liegt noch keine Config von dir."), cx, y, WHITE);
        }
        y += 12;
        // Compares only the local and last hash: null last means never synced, equal means
        // unchanged, otherwise changed; the server hash plays no part.
        String status = check.lastHash() == null ? "noch nie abgeglichen"
                : check.localHash().equals(check.lastHash()) ? "unverändert seit dem letzten Abgleich"
                : "seit dem letzten Abgleich geändert";
        g.method_27534(this.field_22793, class_2561.method_43470(
                "Dieser PC („" + check.device() + "“): " + status), cx, y, WHITE);
        y += 18;

        // The switch has no default, so every Advice constant needs its own case here.
        class_2561 advice = switch (check.advice()) {
            case DOWNLOAD -> class_2561.method_43470(check.lastHash() == null
                    ? "Empfehlung: herunterladen (Stand von deinem anderen Gerät holen)"
                    : "Empfehlung: herunterladen – auf dem Server ist ein neuerer Stand")
                    .method_27692(class_124.field_1060);
            case UPLOAD -> class_2561.method_43470("Empfehlung: hochladen – hier wurde etwas geändert")
                    .method_27692(class_124.field_1060);
            case FIRST_UPLOAD -> class_2561.method_43470("Empfehlung: hochladen, damit deine anderen Geräte ihn holen können")
                    .method_27692(class_124.field_1060);
            case CONFLICT -> class_2561.method_43470("Achtung: auf beiden Seiten geändert – eine Seite wird überschrieben!")
                    .method_27692(class_124.field_1061);
        };
        g.method_27534(this.field_22793, advice, cx, y, WHITE);
        // unter den Knöpfen
        y = this.field_22790 / 2 + 10 + (check.server().has() ? 3 : 2) * 24 + 6;
        // Mirrors the button layout: with a server state, middle + 10 + 3 × 24 + 6 = middle + 88.
        g.method_27534(this.field_22793,
                class_2561.method_43470("Herunterladen wird beim nächsten Start übernommen. Vorher wird gesichert.")
                        .method_27692(class_124.field_1080), cx, y, WHITE);
    }

    @Override
    public void method_25419() {
        // Returns to the parent instead of just closing, and starts nothing.
        field_22787.method_1507(parent);
    }
}
