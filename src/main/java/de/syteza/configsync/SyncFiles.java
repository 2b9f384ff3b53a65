/*
 * Decides which files under the game folder belong to the shared settings state, and turns them
 * into a fingerprint and, if asked, a zip. It also keeps per-server records of the last applied
 * state, stages a downloaded zip, and writes that zip back onto disk. settings() feeds every other
 * step: collect() uses its exclusions and size limit to build a sorted file map, and snapshot()
 * hashes and zips that map. storePending() writes the download and its metadata. applyPending()
 * backs up the current state, extracts only entries that pass safeRel() and excluded(), and then
 * records the new hash through rememberSynced().
 */
package de.syteza.configsync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alles rund um Dateien, Pfade, Sicherungen, den Speicher-Ordner
 * („Spiel/configsync/") und die Einstellungen („config/configsync.json").
 *
 * Was gehört zum gemeinsamen Stand?
 *   - alles unter .minecraft/config/ …
 *   - … außer den Ausnahmen aus der configsync.json (z. B. *.bak, *.old),
 *   - die options.txt (standardmäßig mit dabei),
 *   - immer außen vor: die Auswahl-Datei „configsync.json“ (jedes Gerät
 *     behält seine eigene Auswahl).
 *
 * Dateien, die größer als maxDateiKB sind, wandern nicht mit.
 */
public final class SyncFiles {

    public static final Logger LOG = LoggerFactory.getLogger("configsync");
    /**
     * Pretty-printed output keeps the JSON files readable by hand; with HTML escaping off,
     * characters such as < and > are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final String SETTINGS_FILE = "configsync.json";
    private static final int KEEP_BACKUPS = 5; // nur die letzten N Sicherungen behalten

    private SyncFiles() {}

    public static Path gameDir() {
        // The path is made absolute and normalized so that the startsWith and equals checks in
        // applyPending compare against normalized targets.
        return FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
    }

    public static Path configDir() {
        return gameDir().resolve("config");
    }

    public static Path dataDir() {
        return gameDir().resolve("configsync");
    }

    // ------------------------------------------------------------------
    // Einstellungen
    // ------------------------------------------------------------------

    public static final class Settings {
        /**
         * When blank, deviceName falls back to the host name.
         */
        public String geraetename = "";
        public boolean automatisch = false;
        public boolean optionsTxt = true;
        /**
         * Glob rules as understood by glob() and excluded(); matching ignores case.
         */
        public List<String> ausnehmen = new ArrayList<>(List.of("*.bak", "*.old", "*.tmp", "*.log", "*.lock", "*.modsync_tmp"));
        /**
         * The limit is in KiB; collect multiplies it by 1024, so 2048 allows files up to 2,097,152
         * bytes.
         */
        public int maxDateiKB = 2048;
    }

    /** Lädt die Einstellungen (legt die Datei beim ersten Mal mit Standardwerten an). */
    public static Settings settings() {
        // A missing file produces the defaults and writes them to disk. An unreadable or malformed
        // file also produces the defaults, but leaves the file untouched so the user can repair
        // it.
        Path p = configDir().resolve(SETTINGS_FILE);
        Settings s = null;
        if (Files.isRegularFile(p)) {
            try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                s = GSON.fromJson(r, Settings.class);
            } catch (Exception e) {
                LOG.warn("[ConfigSync] {} ist fehlerhaft – nehme Standardwerte: {}", p, e.toString());
            }
        }
        if (s == null) {
            s = new Settings();
            if (!Files.exists(p)) { // erst schreiben, wenn gar nichts da ist
                try {
                    Files.createDirectories(p.getParent());
                    try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                        GSON.toJson(s, w);
                    }
                } catch (IOException ignored) {}
            }
        }
        // A JSON null or explicit "ausnehmen": null would otherwise break the loop in excluded().
        if (s.ausnehmen == null) s.ausnehmen = new ArrayList<>();
        return s;
    }

    /** Der Gerätename für diesen Rechner (Einstellung oder aus dem Hostnamen). */
    public static String deviceName(Settings s) {
        // An explicit name is trimmed before being shortened, so surrounding spaces never count
        // toward the 48 characters.
        if (s.geraetename != null && !s.geraetename.isBlank()) {
            return limit(s.geraetename.trim());
        }
        // Lookup order: the COMPUTERNAME environment variable, then HOSTNAME, then the resolved
        // local host name, and finally the literal "unbekannt".
        String n = System.getenv("COMPUTERNAME");
        if (n == null || n.isBlank()) n = System.getenv("HOSTNAME");
        if (n == null || n.isBlank()) {
            try { n = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { n = "unbekannt"; }
        }
        return limit(n);
    }

    private static String limit(String s) {
        return s.length() > 48 ? s.substring(0, 48) : s;
    }

    // ------------------------------------------------------------------
    // Was gehört dazu?  (Auswahl mit Platzhaltern)
    // ------------------------------------------------------------------

    /** Wandelt eine Auswahl-Regel mit Platzhaltern (* ? **) in ein Muster um. */
    private static Pattern glob(String g) {
        StringBuilder sb = new StringBuilder();
        String x = g.replace('\\', '/').toLowerCase();
        for (int i = 0; i < x.length(); i++) {
            char c = x.charAt(i);
            if (c == '*') {
                if (i + 1 < x.length() && x.charAt(i + 1) == '*') { sb.append(".*"); i++; }
                else sb.append("[^/]*");
            } else if (c == '?') {
                sb.append("[^/]");
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // The result is used with matches(), so the rule has to cover the whole string, not just
        // part of it.
        return Pattern.compile(sb.toString());
    }

    /** True, wenn diese Datei (Pfad unter Spiel/, "/" getrennt) ausgenommen ist. */
    public static boolean excluded(String rel, Settings s) {
        // Each rule is tried against three forms of the path. For "config/sub/a.bak" these are the
        // path inside config ("sub/a.bak"), the full path, and the bare name ("a.bak"). A rule
        // without "/", such as "*.bak", fails on the first two because [^/]* stops at the slash,
        // and it only matches through the bare name.
        String r = rel.toLowerCase();
        String inConfig = r.startsWith("config/") ? r.substring(7) : r;
        String name = r.substring(r.lastIndexOf('/') + 1);
        // This check comes before the user rules, so no edit to "ausnehmen" can put the settings
        // file into the shared state.
        if (inConfig.equals(SETTINGS_FILE)) return true; // die Auswahl-Datei bleibt immer geräte-lokal
        for (String g : s.ausnehmen) {
            if (g == null || g.isBlank()) continue;
            // Rules are recompiled for every file. Blank and null entries are skipped rather than
            // matching everything.
            Pattern p = glob(g.trim());
            if (p.matcher(inConfig).matches() || p.matcher(r).matches()) return true;
            if (!g.contains("/") && p.matcher(name).matches()) return true;
        }
        return false;
    }

    /** Sammelt alles, was zum gemeinsamen Stand gehören soll: rel-Pfad (unter Spiel/) → Datei. */
    public static TreeMap<String, Path> collect(Settings s) throws IOException {
        TreeMap<String, Path> out = new TreeMap<>();
        Path cfg = configDir();
        // The long factor keeps large KiB values from overflowing int arithmetic.
        long max = s.maxDateiKB * 1024L;
        if (Files.isDirectory(cfg)) {
            try (Stream<Path> walk = Files.walk(cfg)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (!Files.isRegularFile(p)) continue;
                    // Keys always use "/" and carry the "config/" prefix, the same form
                    // excluded(), safeRel() and the zip entry names use.
                    String rel = "config/" + cfg.relativize(p).toString().replace('\\', '/');
                    if (excluded(rel, s)) continue;
                    try {
                        if (Files.size(p) > max) { LOG.info("[ConfigSync] Überspringe große Datei {}", rel); continue; }
                    } catch (IOException e) { continue; }
                    out.put(rel, p);
                }
            }
        }
        Path opt = gameDir().resolve("options.txt");
        // options.txt lives outside config, so it is added under its own key and is not checked
        // against the exclusion rules here.
        if (s.optionsTxt && Files.isRegularFile(opt)) out.put("options.txt", opt);
        return out;
    }

    /** Fingerabdruck + optionaler ZIP-Inhalt des aktuellen Stands. */
    public record Snapshot(String hash, int files, byte[] zip) {}

    /** @param withZip erzeugt zusätzlich den ZIP-Inhalt. */
    public static Snapshot snapshot(Settings s, boolean withZip) throws IOException {
        // TreeMap iterates in key order, so the same files always feed the digest in the same
        // order and produce the same hash on every device.
        TreeMap<String, Path> files = collect(s);
        MessageDigest all = sha256();
        ByteArrayOutputStream bos = withZip ? new ByteArrayOutputStream() : null;
        ZipOutputStream zos = withZip ? new ZipOutputStream(bos) : null;
        int n = 0;
        for (Map.Entry<String, Path> e : files.entrySet()) {
            byte[] data;
            try { data = Files.readAllBytes(e.getValue()); }
            catch (IOException ex) { LOG.warn("[ConfigSync] Kann {} nicht lesen: {}", e.getKey(), ex.toString()); continue; }
            // Each file adds its path bytes, a zero separator, and the SHA-256 of its content. The
            // separator keeps path and content boundaries from being ambiguous. Because the
            // content goes in as a hash, two files with the same bytes but different paths still
            // change the overall digest.
            all.update(e.getKey().getBytes(StandardCharsets.UTF_8));
            all.update((byte) 0);
            all.update(sha256().digest(data));
            if (zos != null) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(data);
                zos.closeEntry();
            }
            n++;
        }
        // The stream must be closed before toByteArray(), because the zip's central directory is
        // only written on close.
        if (zos != null) zos.close();
        return new Snapshot(hex(all.digest()), n, bos != null ? bos.toByteArray() : null);
    }

    public static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Every byte becomes exactly two lowercase hex digits, so a SHA-256 digest gives a
        // 64-character string.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static String sha256Hex(byte[] data) {
        return hex(sha256().digest(data));
    }

    // ------------------------------------------------------------------
    // Zuletzt übernommener Stand je Server
    // ------------------------------------------------------------------

    public static Map<String, String> loadState() {
        Path p = dataDir().resolve("state.json");
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // A missing, unreadable or malformed state file yields an empty mutable map, so
            // callers can always put() into the result.
            Map<String, String> m = GSON.fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
            if (m != null) return new HashMap<>(m);
        } catch (Exception ignored) {}
        return new HashMap<>();
    }

    public static void rememberSynced(String server, String hash) {
        // Read, change and write: only this server's entry is replaced and the other servers keep
        // theirs.
        Map<String, String> m = loadState();
        m.put(server, hash);
        writeJson(dataDir().resolve("state.json"), m);
    }

    public static void writeJson(Path p, Object o) {
        try {
            Files.createDirectories(p.getParent());
            // Content goes to a sibling .tmp file first, and the target is replaced only after the
            // write has finished. Failures are logged, never thrown.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) { GSON.toJson(o, w); }
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.warn("[ConfigSync] Kann {} nicht schreiben: {}", p, e.toString());
        }
    }

    public static <T> T readJson(Path p, Class<T> type) {
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // Returns null for a missing file, a parse error or an empty file, so callers must
            // check for null.
            return GSON.fromJson(r, type);
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Herunterlade-Bereich (vom Server zum Rechner)
    // ------------------------------------------------------------------

    public static final class Pending {
        public String server;
        /**
         * Written to the state file by applyPending after a successful extraction.
         */
        public String hash;     // Fingerabdruck des übernommenen Standes
        public long time;
        public String device;
    }

    public static Path pendingZip() { return dataDir().resolve("download.zip"); }
    public static Path pendingMeta() { return dataDir().resolve("download.json"); }

    public static Pending pending() {
        // The zip decides whether a download is pending. The metadata can still come back null if
        // its JSON is missing or broken.
        if (!Files.isRegularFile(pendingZip())) return null;
        return readJson(pendingMeta(), Pending.class);
    }

    /** Legt den heruntergeladenen Stand zur Übernahme bereit. */
    public static void storePending(byte[] zip, Pending meta) throws IOException {
        Files.createDirectories(dataDir());
        // The zip is moved into place before the metadata is written. If the metadata write fails,
        // pending() still finds the zip and returns null for the metadata.
        Path tmp = pendingZip().resolveSibling("download.zip.tmp");
        Files.write(tmp, zip);
        Files.move(tmp, pendingZip(), StandardCopyOption.REPLACE_EXISTING);
        writeJson(pendingMeta(), meta);
    }

    /**
     * Spielt einen bereitliegenden Download ein. Erst wird der aktuelle Stand
     * als Sicherung gezogen, dann die ausgewählten Dateien übernommen. Danach
     * ist der frische Stand „erinnert“.
     */
    public static void applyPending() {
        Path zipPath = pendingZip();
        if (!Files.isRegularFile(zipPath)) return;
        Pending meta = readJson(pendingMeta(), Pending.class);
        Settings s = settings();
        Path game = gameDir();
        try {
            // The backup runs first. If it throws, no file has been touched yet and the catch
            // block sets the download aside.
            backupCurrent(s);
            int n = 0;
            try (ZipFile zf = new ZipFile(zipPath.toFile())) {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry ze = en.nextElement();
                    if (ze.isDirectory()) continue;
                    String rel = safeRel(ze.getName());
                    // Entries are filtered three ways: safeRel rejects unsafe names, excluded
                    // applies this device's rules, and options.txt is honored only when this
                    // device has it enabled.
                    if (rel == null || excluded(rel, s)) continue;
                    if (rel.equals("options.txt") && !s.optionsTxt) continue;
                    Path target = game.resolve(rel).normalize();
                    // A second check on the normalized path, so only files inside config or
                    // options.txt itself are ever written.
                    if (!target.startsWith(game.resolve("config")) && !target.equals(game.resolve("options.txt"))) continue;
                    Files.createDirectories(target.getParent());
                    // Each file is written next to its target and then moved over it, so the
                    // target is never left half-written.
                    Path tmp = target.resolveSibling(target.getFileName() + ".configsync_tmp");
                    try (InputStream in = zf.getInputStream(ze)) {
                        Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    n++;
                }
            }
            // The hash is recorded only after every entry has been written, and only when the
            // metadata is complete.
            if (meta != null && meta.server != null && meta.hash != null) {
                rememberSynced(meta.server, meta.hash);
            }
            Files.deleteIfExists(zipPath);
            Files.deleteIfExists(pendingMeta());
            LOG.info("[ConfigSync] {} Dateien vom Server-Stand übernommen{}.", n, meta != null && meta.device != null ? " (von „" + meta.device + "“)" : "");
        } catch (Exception e) {
            LOG.error("[ConfigSync] Konnte den heruntergeladenen Stand nicht übernehmen", e);
            try {
                // Renaming the zip means pending() and applyPending stop finding it, so a failing
                // download is not retried on every call. The state hash stays unchanged, and files
                // already moved into place remain.
                Files.move(zipPath, zipPath.resolveSibling("download_fehler.zip"), StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(pendingMeta());
            } catch (IOException ignored) {}
        }
    }

    /** Prüft einen ZIP-Eintragsnamen: darf nur unter config/ oder options.txt liegen. */
    static String safeRel(String name) {
        // Examples: "./config//a.json" becomes "config/a.json". "config/../x", "/config/a" and
        // "C:/a" return null. A bare "config" returns null because it names no file inside the
        // folder.
        String n = name.replace('\\', '/');
        if (n.startsWith("/") || n.contains(":")) return null; // kein absoluter Pfad
        List<String> parts = new ArrayList<>();
        for (String p : n.split("/")) {
            if (p.isEmpty() || p.equals(".")) continue;
            if (p.equals("..")) return null; // kein Ausbrechen nach oben
            parts.add(p);
        }
        if (parts.isEmpty()) return null;
        String rel = String.join("/", parts);
        if (rel.equals("options.txt")) return rel;
        if (!rel.startsWith("config/") || parts.size() <= 1) return null;
        return rel;
    }

    private static void backupCurrent(Settings s) throws IOException {
        Path dir = dataDir().resolve("sicherungen");
        Files.createDirectories(dir);
        // The timestamp pattern makes file names sort in chronological order, which the cleanup
        // below relies on.
        String name = "vor_download_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".zip";
        // The backup is a full zip of exactly what collect() currently selects, taken before the
        // download overwrites it.
        Snapshot snap = snapshot(s, true);
        Files.write(dir.resolve(name), snap.zip());
        // alte Sicherungen aufräumen
        List<Path> old;
        try (Stream<Path> st = Files.list(dir)) {
            old = st.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted().toList();
        }
        // All zips in the folder are counted, the new one included. With 7 present, indices 0 and
        // 1, the oldest, are deleted and 5 remain.
        for (int i = 0; i < old.size() - KEEP_BACKUPS; i++) Files.deleteIfExists(old.get(i));
        LOG.info("[ConfigSync] Sicherung angelegt: {}", dir.resolve(name));
    }
}
