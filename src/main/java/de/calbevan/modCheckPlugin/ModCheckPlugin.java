/*
 * Checks each joining client over plugin channels: on join it asks the client for its mod list,
 * gives it 100 ticks to answer, and kicks it if no accepted list has arrived by then. Mod lists
 * can arrive in three forms: as length-prefixed chunks, as one length-prefixed string, or as plain
 * comma text. Once a list is whole, it is split into mods and libraries, matched against the
 * configured forbidden IDs and written to a per-player join log, and the player is then either
 * kicked or marked verified. Resource pack names arrive as comma text on a second channel; they
 * are sorted into real and mod-supplied packs, checked against their own forbidden lists and
 * written into the same join log. Per-player state lives in maps keyed by UUID, and the /modcheck
 * and /rpcheck commands read the stored lists and log paths back to the sender.
 */
package de.calbevan.modCheckPlugin;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Serves as its own event listener and plugin message receiver, so all state below is shared by
 * the join/quit handlers, the message handler and the commands.
 */
public class ModCheckPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * Holds the newest cleaned mod list per player; handleResourcepacks reuses it to rewrite the
     * join log, and onQuit does not clear it, so it stays until a newer list replaces it.
     */
    private final Map<UUID, CleanResult> lastCleanByPlayer = new HashMap<>();
    /**
     * Holds the path of the newest join log per player; it is updated only when a write succeeds
     * and is read by both "last" subcommands.
     */
    private final Map<UUID, Path> lastLogFileByPlayer = new HashMap<>();

    // --- Plugin Channel ---
    private static final String CHANNEL = "mycheck:modlist";

    // === Branding ===
    private final String PREFIX = "§8[§dJRSecurity§8] §f";

    // === JRSecurity: Verifikation & Kick ===
    private final Set<UUID> verifiedPlayers = new HashSet<>();

    // === Resourcepacks ===
    private final Set<String> forbiddenRpExact = new HashSet<>();        // Exakter Match (lowercase)
    /**
     * Entries are lowercased at load time and matched as substrings of lowercased pack names.
     */
    private final List<String> forbiddenRpContains = new ArrayList<>();  // Teilstring (lowercase)
    /**
     * Holds the real (not mod-supplied) packs from the player's last resource pack report.
     */
    private final Map<UUID, List<String>> lastResourcepacks = new HashMap<>();

    // === Chunking: Zwischenpuffer je Spieler ===
    private static final class Parts {
        /**
         * -1 means no chunk has been seen yet; the first chunk sets the expected count.
         */
        int total = -1;
        /**
         * Chunks are keyed by index, so a repeated index overwrites the old chunk and the map size
         * counts distinct indices.
         */
        final Map<Integer, String> parts = new HashMap<>();
    }
    /**
     * Cleared for a player on join, on quit and after a complete list, and cleared for everyone on
     * disable.
     */
    private final Map<UUID, Parts> accumulators = new HashMap<>();
    /**
     * Holds the packs that handleResourcepacks classed as mod-supplied; they are logged and shown
     * but never checked.
     */
    private final Map<UUID, List<String>> fmResourcepacks = new HashMap<>();

    // === Join-Logs ===
    private Path joinLogsDir;
    /**
     * Second-resolution stamp for file names; two logs for one player within the same second get
     * the same name unless only one has the _BLOCKED suffix, and the later write replaces the
     * earlier file.
     */
    private static final DateTimeFormatter TS_FILE  = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");
    /**
     * Readable timestamp for the log body.
     */
    private static final DateTimeFormatter TS_INFILE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onEnable() {
        // Ordnerstruktur
        try {
            Path data = getDataFolder().toPath();
            Files.createDirectories(data);
            // If creating the data folder throws, this line is skipped and joinLogsDir stays null,
            // which makes writeJoinLog return null without logging anything.
            joinLogsDir = data.resolve("joinlogs");
            Files.createDirectories(joinLogsDir);
        } catch (IOException e) {
            getLogger().severe("[JRSecurity] Konnte joinlogs-Ordner nicht anlegen: " + e.getMessage());
        }

        // Config
        saveDefaultConfig();
        // Fills the forbidden lists and options before the channels open; until this runs, the
        // field defaults near the config section apply.
        loadConfigToMemory();

        // Channel registrieren
        getServer().getMessenger().registerIncomingPluginChannel(this, "mycheck:resourcepacks", this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, "mycheck:resourcepacks");

        // Outgoing carries the REQ_MODS request and incoming carries the client's mod list.
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        // Registers onJoin and onQuit.
        getServer().getPluginManager().registerEvents(this, this);

        getLogger().info("[JRSecurity] Aktiv. Channel: " + CHANNEL);
    }

    @Override
    public void onDisable() {
        try {
            // Only the mod channel is unregistered here; any exception is swallowed so that the
            // clearing below still runs.
            getServer().getMessenger().unregisterIncomingPluginChannel(this, CHANNEL, this);
            getServer().getMessenger().unregisterOutgoingPluginChannel(this, CHANNEL);
        } catch (Throwable ignored) {}
        // Only verification and partial chunks are cleared; the stored lists and log paths stay in
        // memory.
        verifiedPlayers.clear();
        accumulators.clear();
    }

    // --- Join-Handshake ---
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Resets verification on every join, so a verified earlier session does not carry over.
        verifiedPlayers.remove(player.getUniqueId());
        accumulators.remove(player.getUniqueId());
        // Sends the request text as raw UTF-8; the answer is expected on the same channel.
        player.sendPluginMessage(this, CHANNEL, "REQ_MODS".getBytes(StandardCharsets.UTF_8));

        // 100 ticks is about five seconds at the standard 20 ticks per second; a player already
        // kicked for forbidden mods is offline by then, so nothing further happens.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Only handleVerifiedMods, on a list with no violations, adds to verifiedPlayers; a
            // resource pack report alone never satisfies this check.
            if (player.isOnline() && !verifiedPlayers.contains(player.getUniqueId())) {
                player.kickPlayer(PREFIX + "§cMod-Check fehlgeschlagen!\n§7Du musst die erforderliche Client-Mod nutzen.");
            }
        }, 100L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The other per-player maps are left in place.
        verifiedPlayers.remove(event.getPlayer().getUniqueId());
        accumulators.remove(event.getPlayer().getUniqueId());
    }

    // --- Plugin Message Receiver ---
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        boolean isModChannel = channel.equals(CHANNEL);
        boolean isRpChannel = channel.equals("mycheck:resourcepacks");

        // Messages from any other channel are ignored.
        if (!isModChannel && !isRpChannel) return;

        // --- Resourcepacks ---
        if (isRpChannel) {
            try {
                // The pack list is plain UTF-8 text with no length prefix.
                String raw = new String(message, StandardCharsets.UTF_8).trim();
                handleResourcepacks(player, raw);
            } catch (Exception e) {
                getLogger().warning("[JRSecurity] Fehler beim Lesen der Resourcepacks von " + player.getName());
            }
            return;
        }

        // --- Mods ---
        // Quick-probe: Nachricht als UTF-8
        String probeUtf8 = new String(message, StandardCharsets.UTF_8).trim();
        // A message that is just the request text, in any case, is dropped so that the outgoing
        // request is never read as a mod list.
        if ("REQ_MODS".equalsIgnoreCase(probeUtf8)) return; // Echo verhindern

        // ---------- Chunk-Parse ----------
        try {
            // The chunk format is a VarInt index, a VarInt total, then a VarInt-length-prefixed
            // UTF-8 string.
            ByteArrayDataInput in = ByteStreams.newDataInput(message);
            int index = readVarInt(in);
            int total = readVarInt(in);

            String data = readStringVarIntUtf8(in);

            // A header outside 0 <= index < total <= 10000 is not a chunk and falls through to the
            // single-string parse. For example, plain text "a,b" reads index 97 ('a') and total 44
            // (','), which fails index < total.
            if (index < 0 || total <= 0 || index >= total || total > 10_000) {
            } else {
                // The buffer is created with the first chunk from a player.
                Parts acc = accumulators.computeIfAbsent(player.getUniqueId(), k -> new Parts());
                if (acc.total == -1) acc.total = total;
                // A chunk that announces a different total discards the collected parts and starts
                // over, so pieces of two transmissions never mix.
                if (acc.total != total) {
                    acc.parts.clear();
                    acc.total = total;
                }
                acc.parts.put(index, data);

                // Indices are limited to 0..total-1 and map keys are distinct, so the size reaches
                // total only when every index has arrived.
                if (acc.parts.size() == acc.total) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < acc.total; i++) {
                        String part = acc.parts.get(i);
                        if (part == null) {
                            getLogger().warning("[JRSecurity] Fehlender Teil " + i + "/" + acc.total + " bei " + player.getName());
                            return;
                        }
                        sb.append(part);
                    }
                    // Chunks are joined in index order with no separator, e.g. total 2 with "a,b"
                    // and ",c" gives "a,b,c".
                    String modsCsv = sb.toString().trim();
                    handleVerifiedMods(player, modsCsv);
                    // Dropping the buffer after a complete list lets the next transmission start
                    // fresh.
                    accumulators.remove(player.getUniqueId());
                }
                // Any valid chunk ends handling here, complete or not; the fallbacks run only for
                // invalid headers or read errors.
                return;
            }
        } catch (Exception ignored) {

        }

        // ---------- Single-String Parse ----------
        try {
            // Reached when the chunk header was out of range or reading threw, for example when
            // the message was too short, a VarInt ran past five bytes, or a string length was too
            // large or ran past the end of the message.
            ByteArrayDataInput inStr = ByteStreams.newDataInput(message);
            // Reads the whole message as a single length-prefixed string.
            String modsCsv = readStringVarIntUtf8(inStr).trim();
            if (!modsCsv.isEmpty()) {
                handleVerifiedMods(player, modsCsv);
                accumulators.remove(player.getUniqueId());
                return;
            } else {
                // An empty string after trimming ends handling without verifying, so the 100-tick
                // kick still applies.
                getLogger().warning("[JRSecurity] Leere Modliste (Single-String) von " + player.getName());
                return;
            }
        } catch (Exception ignored) {
            // Fallback: vielleicht war es doch der pure CSV-Body (nicht chunked, ohne Längenpräfix)
            if (!probeUtf8.isEmpty()) {
                // Uses the raw text as comma-separated IDs. For "a,b", the string read above takes
                // length 97 but only two bytes remain, so readFully throws and this branch passes
                // "a,b" on.
                handleVerifiedMods(player, probeUtf8);
                accumulators.remove(player.getUniqueId());
            } else {
                getLogger().warning("[JRSecurity] Konnte Nachricht von " + player.getName() + " nicht interpretieren.");
            }
        }
    }

    // --- Speichern & Konsole ---
    private void handleVerifiedMods(Player player, String rawCsv) {
        // Trims, deduplicates and sorts the IDs, then splits them into mods and libraries.
        CleanResult clean = cleanAndFormat(rawCsv);
        // All IDs are checked, libraries included, so a forbidden entry also matches an ID classed
        // as a library.
        List<String> violations = findForbiddenMatches(clean.all);

        // The log is written before the kick decision, so a blocked player still leaves a file,
        // named with the _BLOCKED suffix.
        Path file = writeJoinLog(player, clean, violations);

        lastCleanByPlayer.put(player.getUniqueId(), clean);
        // A failed write keeps the previous path, if there was one.
        if (file != null) lastLogFileByPlayer.put(player.getUniqueId(), file);

        if (!violations.isEmpty()) {
            // %mods% is replaced by the violating IDs in the case the client sent them, joined
            // with ", ".
            String msg = kickMessageTemplate.replace("%mods%", String.join(", ", violations));
            // The kick runs as a scheduler task on a later tick, not inside this handler.
            Bukkit.getScheduler().runTask(this, () -> player.kickPlayer(msg));
            getLogger().info(String.format("[JRSecurity] %s geblockt (verbotene Mods: %s) -> Log: %s",
                    player.getName(),
                    String.join(", ", violations),
                    file != null ? file.toAbsolutePath() : "n/a"));
            return;
        }

        // Reached only with no violations; this entry is what stops the kick that onJoin
        // schedules.
        verifiedPlayers.add(player.getUniqueId());

        getLogger().info(String.format(
                "Modliste gespeichert für %s (%s): %d Mods, %d Libraries -> %s",
                player.getName(),
                player.getUniqueId().toString().substring(0, 8),
                clean.mods.size(), clean.libs.size(),
                file != null ? file.toAbsolutePath() : "n/a"
        ));
    }

    // === Bereinigung & Filter ===
    private static final class CleanResult {
        /**
         * mods and libs together hold exactly the entries of all, each in the same
         * case-insensitive order.
         */
        final List<String> mods;        // relevante Mods
        final List<String> libs;        // Libraries/APIs/Runtime
        final List<String> all;         // alle normalisierten IDs

        CleanResult(List<String> mods, List<String> libs, List<String> all) {
            this.mods = mods; this.libs = libs; this.all = all;
        }
    }

    /**
     * Splits on commas, trims, drops empty pieces and removes exact duplicates in first-seen
     * order; duplicates that differ only in case are kept. For example, " sodium , iris,,sodium"
     * gives all = [iris, sodium].
     */
    private CleanResult cleanAndFormat(String rawCsv) {
        if (rawCsv == null) rawCsv = "";
        // Split & Normalisieren
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String s : rawCsv.split(",")) {
            String x = s == null ? "" : s.trim();
            if (!x.isEmpty()) set.add(x);
        }

        List<String> all = new ArrayList<>(set);
        // Sorts ignoring case, so "Iris" and "iris" end up next to each other.
        all.sort(String::compareToIgnoreCase);

        List<String> mods = new ArrayList<>();
        List<String> libs = new ArrayList<>();

        for (String id : all) {
            if (isLibraryOrApi(id)) libs.add(id);
            else mods.add(id);
        }

        return new CleanResult(mods, libs, all);
    }

    // IDs mit diesen Mustern werden als Library/API klassifiziert
    private boolean isLibraryOrApi(String id) {
        // Lowercases with the root locale, so the rules below ignore the ID's case.
        String s = id.toLowerCase(Locale.ROOT);

        // Klar nicht-Content
        if (s.equals("minecraft") || s.equals("java")) return true;

        // Fabric-ähnliche Plattform/Deps
        if (s.startsWith("fabric-") && !s.equals("fabric-api")) return true;
        // "fabric-api" is excluded by the rule above and stays a mod, while any other "fabric-"
        // ID, such as "fabric-rendering-v1", counts as a library.
        if (s.equals("fabricloader")) return true;

        // Vendor-Prefixe (offensichtliche Libs)
        String[] vendorPrefixes = {
                "com_", "org_", "io_", "net_", "gg_", "me_", "dev_", "de_", "uk_", "us_", "xyz_",
                "ru_", "cn_", "pl_", "it_", "fr_", "nl_", "tv_", "app_", "co_", "team_", "studio_",
                "software_", "commons-"
        };
        // Matches prefixes only, e.g. "org_jetbrains_annotations" is a library; "commons-" is the
        // only entry with a hyphen instead of an underscore.
        for (String p : vendorPrefixes) {
            if (s.startsWith(p)) return true;
        }

        // Häufige Lib/Runtime-Begriffe
        String[] techFragments = {
                "_api", "_core", "_impl", "_common", "_runtime", "_jvm", "_jdk", "_stdlib",
                "_serialization", "_imageio", "_native", "_annotations", "_kotlin", "_gson", "_reflect"
        };
        // These match anywhere in the ID, e.g. "example_core" is a library.
        for (String frag : techFragments) {
            if (s.contains(frag)) return true;
        }

        // Viele Unterstriche => meist generiert
        int us = 0;
        // Counts underscores as the last test: "a_b_c_d_e_f" has five and is a library, while
        // "a_b_c_d_e" has four and stays a mod.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '_') us++;
        }
        return us >= 5;
    }

    /**
     * Each ID is tested against the exact set first and then against the substring list, and the
     * first hit adds the ID once; the result holds the IDs as received, not lowercased.
     */
    private List<String> findForbiddenMatches(List<String> ids) {
        List<String> hits = new ArrayList<>();
        for (String id : ids) {
            // When case_insensitive is on, loadConfigToMemory has already lowercased the config
            // entries, so both sides are compared in lower case; otherwise both are compared as
            // written.
            String needle = caseInsensitive ? id.toLowerCase(Locale.ROOT) : id;

            if (forbiddenExact.contains(needle)) {
                hits.add(id);
                continue;
            }
            for (String sub : forbiddenContains) {
                if (needle.contains(sub)) {
                    hits.add(id);
                    break;
                }
            }
        }
        // Duplikate entfernen, Reihenfolge behalten
        LinkedHashSet<String> dedup = new LinkedHashSet<>(hits);
        return new ArrayList<>(dedup);
    }

    // === Datei schreiben ===
    private Path writeJoinLog(Player player, CleanResult clean, List<String> violations) {
        try {
            // Returns null when the log folder could not be set up, and callers then store no
            // path.
            if (joinLogsDir == null) return null;

            String tsNow = LocalDateTime.now().format(TS_INFILE);
            String tsFile = LocalDateTime.now().format(TS_FILE);
            // Replaces every character other than letters, digits, '_', '-' and '.' with '_', e.g.
            // "a/b" becomes "a_b", so the name cannot add path parts.
            String nameSafe = player.getName().replaceAll("[^a-zA-Z0-9_\\-\\.]", "_");
            String uuidShort = player.getUniqueId().toString().substring(0, 8);

            // The suffix marks files whose check found violations.
            String suffix = violations.isEmpty() ? "" : "_BLOCKED";
            String fileName = String.format("%s_%s_%s%s.txt", tsFile, nameSafe, uuidShort, suffix);
            Path file = joinLogsDir.resolve(fileName);

            StringBuilder out = new StringBuilder();
            out.append("Mod-Check Join-Log").append("\n");
            out.append("Zeit: ").append(tsNow).append("\n");
            out.append("Spieler: ").append(player.getName()).append(" (").append(player.getUniqueId()).append(")\n");
            out.append("Server: ").append(getServer().getName()).append(" ").append(getServer().getVersion()).append("\n");
            out.append("\n");

            if (!violations.isEmpty()) {
                // Violations are listed first so a blocked log shows them at the top.
                out.append("=== Unauthorized mods (").append(violations.size()).append(") ===").append("\n");
                for (String v : violations) out.append(v).append("\n");
                out.append("\n");
            }

            out.append("=== Mods (").append(clean.mods.size()).append(") ===").append("\n");
            for (String m : clean.mods) out.append(m).append("\n");
            out.append("\n");

            // Pack lists come from the latest resource pack report, or are empty if none has
            // arrived yet.
            List<String> rp = lastResourcepacks.getOrDefault(player.getUniqueId(), List.of());
            out.append("=== Resourcepacks (").append(rp.size()).append(") ===").append("\n");
            for (String r : rp) out.append(r).append("\n");
            out.append("\n");

            List<String> fm = fmResourcepacks.getOrDefault(player.getUniqueId(), List.of());
            out.append("=== FM Resourcepacks (").append(fm.size()).append(") ===").append("\n");
            for (String r : fm) out.append(r).append("\n");
            out.append("\n");

            out.append("=== Libraries & APIs (").append(clean.libs.size()).append(") ===").append("\n");
            for (String m : clean.libs) out.append(m).append("\n");
            out.append("\n");

            // The debug section holds the normalized, deduplicated and sorted IDs, not the bytes
            // as received.
            if (logDebugRawList) {
                out.append("\n=== Debug: Roh-CSV ===\n");
                out.append(String.join(",", clean.all)).append("\n");
            }

            // CREATE plus TRUNCATE_EXISTING overwrites any file with the same name instead of
            // appending.
            Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return file;

        } catch (Exception e) {
            // Any failure is logged and returns null, so no path is stored.
            getLogger().warning("[JRSecurity] Fehler beim Schreiben des Join-Logs: " + e.getMessage());
            return null;
        }
    }

    // === Resourcepacks ===
    private void handleResourcepacks(Player player, String rawCsv) {
        // Empty entries are dropped, but duplicates are kept here, unlike in the mod list.
        List<String> all = new ArrayList<>();
        for (String e : rawCsv.split(",")) {
            String x = e.trim();
            if (!x.isEmpty()) all.add(x);
        }

        List<String> fmPacks = new ArrayList<>();
        List<String> realPacks = new ArrayList<>();

        for (String rp : all) {
            // Names that start with Fabric Mod followed by a quote, or that contain
            // "modresourcepackcreator" in any case, count as mod-supplied and are exempt from the
            // pack check.
            if (rp.startsWith("Fabric Mod \"") || rp.toLowerCase().contains("modresourcepackcreator")) {
                fmPacks.add(rp);
            } else {
                realPacks.add(rp);
            }
        }

        // Each report replaces the player's previous lists.
        lastResourcepacks.put(player.getUniqueId(), realPacks);
        fmResourcepacks.put(player.getUniqueId(), fmPacks);

        // Only real packs are checked.
        List<String> violations = findForbiddenResourcepacks(realPacks);
        // Rewrites the join log with the newest pack lists, using the last stored mod result for
        // this player, or an empty one before any mod list came.
        Path file = writeJoinLog(player, lastCleanByPlayer.getOrDefault(player.getUniqueId(), cleanAndFormat("")), violations);
        // A failed write keeps the previous path, if there was one.
        if (file != null) lastLogFileByPlayer.put(player.getUniqueId(), file);

        if (!violations.isEmpty()) {
            // Uses a fixed message; kick_message applies to mods only.
            String msg = "§cResourcepack-Check: Verbotene Packs gefunden:\n§7" + String.join(", ", violations);
            Bukkit.getScheduler().runTask(this, () -> player.kickPlayer(msg));
            return;
        }

        // Only the counts are logged; a pack report never marks the player verified.
        getLogger().info("[JRSecurity] Resourcepacks: RP=" + realPacks.size() + " FM=" + fmPacks.size());
    }

    private List<String> findForbiddenResourcepacks(List<String> packs) {
        List<String> hits = new ArrayList<>();
        for (String p : packs) {
            // Lowercases with the default locale, as loadConfigToMemory does for the pack entries.
            String low = p.toLowerCase();

            // One pack can be added several times, once for the exact match and once for each
            // matching substring.
            if (forbiddenRpExact.contains(low)) hits.add(p);

            for (String sub : forbiddenRpContains) {
                if (low.contains(sub)) hits.add(p);
            }
        }
        // distinct keeps the first occurrence of each pack; the returned list cannot be modified.
        return hits.stream().distinct().toList();
    }

    // === Config ===
    private Set<String> forbiddenExact = new HashSet<>();
    /**
     * These defaults apply until loadConfigToMemory runs.
     */
    private List<String> forbiddenContains = new ArrayList<>();
    private boolean caseInsensitive = true;
    private String kickMessageTemplate = "§cMod-Check: Verbotene Mods gefunden:\n§7%mods%";
    private boolean logDebugRawList = false;

    private void loadConfigToMemory() {
        // Rereads the file from disk, so the reload subcommands pick up edits made while the
        // server runs.
        reloadConfig();

        List<String> exact = getConfig().getStringList("forbidden_mods");
        List<String> contains = getConfig().getStringList("forbidden_contains");
        // Read before the mod lists are normalized, because it decides whether their entries are
        // lowercased.
        caseInsensitive = getConfig().getBoolean("case_insensitive", true);
        kickMessageTemplate = getConfig().getString("kick_message", "§cMod-Check: Verbotene Mods gefunden:\n§7%mods%");
        logDebugRawList = getConfig().getBoolean("log_debug_raw_list", false);

        List<String> rpExact = getConfig().getStringList("forbidden_resourcepacks");
        List<String> rpContains = getConfig().getStringList("resourcepack_contains");

        // Pack entries are lowercased whatever case_insensitive says.
        forbiddenRpExact.clear();
        if (rpExact != null) rpExact.forEach(entry -> forbiddenRpExact.add(entry.toLowerCase()));

        forbiddenRpContains.clear();
        if (rpContains != null) rpContains.forEach(entry -> forbiddenRpContains.add(entry.toLowerCase()));

        forbiddenExact.clear();
        if (exact != null) {
            for (String s : exact) {
                if (s == null) continue;
                // Entries are trimmed, and blank ones are dropped.
                String v = caseInsensitive ? s.trim().toLowerCase(Locale.ROOT) : s.trim();
                if (!v.isEmpty()) forbiddenExact.add(v);
            }
        }

        forbiddenContains.clear();
        if (contains != null) {
            for (String s : contains) {
                if (s == null) continue;
                String v = caseInsensitive ? s.trim().toLowerCase(Locale.ROOT) : s.trim();
                if (!v.isEmpty()) forbiddenContains.add(v);
            }
        }

        // Reports only the mod filter counts, not the pack filters.
        getLogger().info(String.format("[ModCheck] Config geladen: %d verbotene IDs (exact), %d contains-Filter, caseInsensitive=%s",
                forbiddenExact.size(), forbiddenContains.size(), caseInsensitive));
    }

    /**
     * Prints the stored real and mod-supplied packs, each list paged by sendPaged, or "(keine)" if
     * the list is empty.
     */
    private void showRpFor(CommandSender sender, UUID uuid, String name) {
        List<String> real = lastResourcepacks.getOrDefault(uuid, List.of());
        List<String> fm = fmResourcepacks.getOrDefault(uuid, List.of());

        sender.sendMessage(PREFIX + "§6Resourcepacks für §e" + name + "§6:");
        sender.sendMessage(PREFIX + "§7Echte Resourcepacks (§a" + real.size() + "§7):");
        sendPaged(sender, real);

        sender.sendMessage(PREFIX + "§7FM Resourcepacks (§a" + fm.size() + "§7):");
        sendPaged(sender, fm);
    }
    // === Commands ===
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handles reload, show and last; any other argument, or none, prints the help text.
        if (command.getName().equalsIgnoreCase("rpcheck")) {
            // Reloads the whole config, the mod options included, and needs modcheck.admin.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("modcheck.admin")) {
                    sender.sendMessage("§cKeine Berechtigung.");
                    return true;
                }
                loadConfigToMemory();
                sender.sendMessage(PREFIX + "§aRPCheck-Config neu geladen.");
                return true;
            }
            if (args.length >= 1 && args[0].equalsIgnoreCase("show")) {
                if (args.length == 1) {
                    // Without a target, only a player sender can use show, because their own UUID
                    // is needed.
                    if (sender instanceof Player p) {
                        showRpFor(sender, p.getUniqueId(), p.getName());
                        return true;
                    } else {
                        sender.sendMessage(PREFIX + "§cNur im Spiel ohne Ziel nutzbar: /rpcheck show <spieler>");
                        return true;
                    }
                } else {
                    String targetName = args[1];
                    // Looks up only players who are online, by their exact name.
                    Player target = Bukkit.getPlayerExact(targetName);
                    if (target != null) {
                        showRpFor(sender, target.getUniqueId(), target.getName());
                        return true;
                    } else {
                        sender.sendMessage(PREFIX + "§cSpieler nicht online oder nicht gefunden: " + targetName);
                        return true;
                    }
                }
            }
            // Shows the same per-player log path as /modcheck last, because one file holds both
            // mods and packs.
            if (args.length >= 1 && args[0].equalsIgnoreCase("last")) {
                if (args.length == 1) {
                    if (sender instanceof Player p) {
                        lastFileInfo(sender, p.getUniqueId(), p.getName());
                        return true;
                    } else {
                        sender.sendMessage(PREFIX + "§cNur im Spiel ohne Ziel nutzbar: /rpcheck last <spieler>");
                        return true;
                    }
                } else {
                    String targetName = args[1];
                    Player target = Bukkit.getPlayerExact(targetName);
                    if (target != null) {
                        lastFileInfo(sender, target.getUniqueId(), target.getName());
                        return true;
                    } else {
                        sender.sendMessage(PREFIX + "§cSpieler nicht online oder nicht gefunden: " + targetName);
                        return true;
                    }
                }
            }

            sender.sendMessage("§e" + PREFIX + "-Befehle (Resourcepacks):");
            sender.sendMessage("§7/rpcheck show §8– §7zeigt DEINE Resourcepacks");
            sender.sendMessage("§7/rpcheck show <spieler> §8– §7zeigt die Resourcepacks eines Spielers (online)");
            sender.sendMessage("§7/rpcheck last §8– §7zeigt Pfad der letzten RP-Logdatei");
            sender.sendMessage("§7/rpcheck reload §8– §7lädt die Config neu");
            return true;
        }
        // Any other command name returns false.
        if (!command.getName().equalsIgnoreCase("modcheck")) return false;

        // Same reload as /rpcheck reload, with the same permission check.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("modcheck.admin")) {
                sender.sendMessage("§cKeine Berechtigung.");
                return true;
            }
            loadConfigToMemory();
            sender.sendMessage(PREFIX + "§aModCheck-Config neu geladen.");
            return true;
        }

        // show reads the stored list, so it works only after the player's mod list was processed.
        if (args.length >= 1 && args[0].equalsIgnoreCase("show")) {
            if (args.length == 1) {
                if (sender instanceof Player p) {
                    showFor(sender, p.getUniqueId(), p.getName());
                    return true;
                } else {
                    sender.sendMessage(PREFIX + "§cNur im Spiel ohne Ziel nutzbar: /modcheck show <spieler>");
                    return true;
                }
            } else {
                String targetName = args[1];
                Player target = Bukkit.getPlayerExact(targetName);
                if (target != null) {
                    showFor(sender, target.getUniqueId(), target.getName());
                    return true;
                } else {
                    sender.sendMessage(PREFIX + "§cSpieler nicht online oder nicht gefunden: " + targetName);
                    return true;
                }
            }
        }

        // Prints the path of the newest join log, which a resource pack report can also have
        // rewritten.
        if (args.length >= 1 && args[0].equalsIgnoreCase("last")) {
            if (args.length == 1) {
                if (sender instanceof Player p) {
                    lastFileInfo(sender, p.getUniqueId(), p.getName());
                    return true;
                } else {
                    sender.sendMessage(PREFIX + "§cNur im Spiel ohne Ziel nutzbar: /modcheck last <spieler>");
                    return true;
                }
            } else {
                String targetName = args[1];
                Player target = Bukkit.getPlayerExact(targetName);
                if (target != null) {
                    lastFileInfo(sender, target.getUniqueId(), target.getName());
                    return true;
                } else {
                    sender.sendMessage(PREFIX + "§cSpieler nicht online oder nicht gefunden: " + targetName);
                    return true;
                }
            }
        }

        sender.sendMessage("§e" + PREFIX + "-Befehle:");
        sender.sendMessage("§7/modcheck show §8– §7zeigt DEINE bereinigte Modliste");
        sender.sendMessage("§7/modcheck show <spieler> §8– §7zeigt die bereinigte Modliste eines Spielers (online)");
        sender.sendMessage("§7/modcheck last §8– §7zeigt Pfad der letzten gespeicherten Datei");
        sender.sendMessage("§7/modcheck reload §8– §7lädt die Config neu");
        return true;
    }

    /**
     * Shows real packs first and then the relevant mods; libraries and mod-supplied packs are not
     * listed here.
     */
    private void showFor(CommandSender sender, UUID uuid, String name) {
        CleanResult clean = lastCleanByPlayer.get(uuid);
        // No list is stored before a list from the player has been processed.
        if (clean == null) {
            sender.sendMessage("§cKeine Modliste für §e" + name + "§c vorhanden (noch nicht gesendet?).");
            return;
        }
        sender.sendMessage(PREFIX + "§7Resourcepacks:");
        sendPaged(sender, lastResourcepacks.getOrDefault(uuid, List.of()));
        sender.sendMessage(PREFIX + "§6Modliste für §e" + name + "§6:");
        sender.sendMessage(PREFIX + "§7Relevante Mods (§a" + clean.mods.size() + "§7):");
        sendPaged(sender, clean.mods);
    }

    /**
     * Prints the absolute path stored for the player, or a notice if no log has been written for
     * them.
     */
    private void lastFileInfo(CommandSender sender, UUID uuid, String name) {
        Path p = lastLogFileByPlayer.get(uuid);
        if (p == null) {
            sender.sendMessage(PREFIX + "§cKeine Logdatei für §e" + name + "§c vorhanden.");
        } else {
            sender.sendMessage(PREFIX + "§7Letzte Logdatei für §e" + name + "§7: §f" + p.toAbsolutePath());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Both commands offer the same three subcommands.
        if (command.getName().equalsIgnoreCase("modcheck")) {
            if (args.length == 1) {
                return filter(Arrays.asList("show", "last", "reload"), args[0]);
            } else if (args.length == 2 && (args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("last"))) {
                // Player names are offered only to senders with modcheck.admin.
                if (!sender.hasPermission("modcheck.admin")) return Collections.emptyList();
                List<String> names = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
                return filter(names, args[1]);
            }
            return Collections.emptyList();
        }
        if (command.getName().equalsIgnoreCase("rpcheck")) {
            if (args.length == 1) {
                return filter(Arrays.asList("show", "last", "reload"), args[0]);
            } else if (args.length == 2 && (args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("last"))) {
                if (!sender.hasPermission("modcheck.admin")) return Collections.emptyList();
                List<String> names = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
                return filter(names, args[1]);
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Matches case-insensitive prefixes; an empty token matches every option.
     */
    private List<String> filter(List<String> options, String token) {
        String t = token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase(Locale.ROOT).startsWith(t)) out.add(s);
        }
        return out;
    }

    // === Hilfsfunktionen ===
    private void sendPaged(CommandSender sender, List<String> lines) {
        // A null or empty list still produces one "(keine)" line.
        if (lines == null || lines.isEmpty()) {
            sender.sendMessage(PREFIX + "§8(keine)");
            return;
        }
        // Each line starts with white text, and further entries get a grey comma in front. When
        // adding an entry would pass 240 characters, the current line is sent and the entry opens
        // a new one. An entry longer than that limit is still sent whole on its own line.
        StringBuilder current = new StringBuilder("§f");
        int count = 0;
        for (String s : lines) {
            String add = (count == 0 ? "" : "§7, §f") + s;
            if (current.length() + add.length() > 240) {
                sender.sendMessage(current.toString());
                current = new StringBuilder("§f" + s);
                count = 1;
            } else {
                current.append(add);
                count++;
            }
        }
        if (current.length() > 0) sender.sendMessage(current.toString());
    }

    // === Minimaler VarInt/String Reader ===
    private static int readVarInt(ByteArrayDataInput in) {
        // Each byte gives 7 bits, low group first, and a set high bit means another byte follows.
        // For example, 0xAC 0x02 gives 0x2C + (2 << 7) = 44 + 256 = 300.
        int numRead = 0, result = 0;
        byte read;
        do {
            read = in.readByte();
            int value = (read & 0x7F);
            result |= (value << (7 * numRead));
            numRead++;
            // A sixth byte is rejected; bits from the fifth byte can reach the sign bit, so the
            // result can be negative.
            if (numRead > 5) throw new IllegalStateException("VarInt too big");
        } while ((read & 0x80) != 0);
        return result;
    }

    private static String readStringVarIntUtf8(ByteArrayDataInput in) {
        // The length is a byte count, not a character count.
        int len = readVarInt(in);
        if (len < 0) throw new IllegalStateException("Negative length");
        // The limit caps the buffer allocated below.
        if (len > 262_144) throw new IllegalStateException("String too large: " + len);
        byte[] bytes = new byte[len];
        // Throws if fewer bytes remain than the length claims, which sends the caller to its next
        // fallback.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }


}
