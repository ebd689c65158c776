package de.calbevan.modCheckPlugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;
import standin.StandInPlayer;
import standin.StandInServer;

/** Drives the plug-in through the stand-in server, loaded from its plugin.yml as the server does. */
class ModCheckPluginTest {
    private static final String CHANNEL = "mycheck:modlist";
    /**
     * Most plug-in replies and the timeout kick start with this, so whole-line assertions must
     * include it, while the mod listing lines, the permission denial and a configured kick message
     * come without it.
     */
    private static final String PREFIX = "§8[§dJRSecurity§8] §f";

    @TempDir
    Path dir;
    StandInServer server;
    Path data;

    @BeforeEach
    void start() throws Exception {
        // The null stream throws away the server's own log lines; the tests look only at the
        // received lists.
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        // Resolved against the working directory, so the tests need the build to have compiled the
        // classes and plugin.yml first and must run from the project root.
        server.load(Path.of("target/classes"));
        data = dir.resolve("plugins/ModCheck");
    }

    // === Helpers ===
    private void send(String name, String csv) {
        // Sends the list as bare UTF-8 text with no VarInt header, the plain CSV form.
        server.message(name, CHANNEL, csv.getBytes(UTF_8));
    }

    /** The header numbers and the text's byte length as VarInts (one byte each below 128), then the text. */
    private static byte[] framed(String text, int... header) {
        // Example: framed("iris", 1, 2) gives the bytes 1, 2, 4 and then the four bytes of iris;
        // the tests pass the chunk index first and the chunk total second.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int h : header) out.write(h);
        byte[] bytes = text.getBytes(UTF_8);
        out.write(bytes.length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    private void config(String yaml) throws Exception {
        Files.writeString(data.resolve("config.yml"), yaml);
        // The console has every permission, so the reload always runs and the new rules take
        // effect before the next step.
        server.command(server.console, "modcheck reload");
    }

    private static String last(Sender sender) {
        // Throws IndexOutOfBoundsException when the sender has received nothing yet.
        return sender.received.get(sender.received.size() - 1);
    }

    /** The last line of the console's /modcheck show NAME: the player's relevant mods. */
    private String shown(String name) {
        server.command(server.console, "modcheck show " + name);
        return last(server.console);
    }

    private Path onlyLog() throws Exception {
        try (Stream<Path> files = Files.list(data.resolve("joinlogs"))) {
            List<Path> logs = files.toList();
            // Passes only while exactly one log file exists, and otherwise prints the files found,
            // so each caller must let just one list or pack message be logged.
            assertEquals(1, logs.size(), logs.toString());
            return logs.get(0);
        }
    }

    // === Jobs ===
    @Test
    void enableWritesDefaultConfigAndJoinLogFolder() throws Exception {
        // Compared against the source resource byte for byte, so any edit to the default
        // config.yml is checked here as well.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(data.resolve("config.yml")));
        assertTrue(Files.isDirectory(data.resolve("joinlogs")));
    }

    @Test
    void joinRequestsModListAndKicksAtTick100WithoutOne() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        // Alex gets the request on join and nothing more before the deadline.
        assertEquals(List.of("[mycheck:modlist] REQ_MODS"), alex.received);
        send("Steve", "sodium");
        // Steve has sent a list and Alex has not: after 99 ticks both are still online, and the
        // 100th tick kicks only Alex.
        server.tick(99);
        assertTrue(alex.isOnline());
        server.tick(1);
        assertFalse(alex.isOnline());
        assertTrue(last(alex).startsWith("kicked: " + PREFIX + "§cMod-Check fehlgeschlagen!"), last(alex));
        assertTrue(steve.isOnline());
    }

    @Test
    void chunkedListIsJoinedInIndexOrderAndLogged() throws Exception {
        StandInPlayer steve = server.join("Steve");
        // Chunk 1 of 2 arrives before chunk 0; joined by index the text is
        // "sodium,fabricloader,iris", so the trailing comma in chunk 0 is what separates
        // fabricloader from iris.
        server.message("Steve", CHANNEL, framed("iris", 1, 2));
        server.message("Steve", CHANNEL, framed("sodium,fabricloader,", 0, 2));
        // Passing the deadline with Steve still online shows that a complete chunked list counts
        // as a received list.
        server.tick(100);
        assertTrue(steve.isOnline());
        String log = Files.readString(onlyLog());
        assertTrue(log.contains("=== Mods (2) ===\niris\nsodium\n"), log);
        assertTrue(log.contains("=== Libraries & APIs (1) ===\nfabricloader\n"), log);
    }

    @Test
    void forbiddenModsKickWithConfiguredMessageAndBlockedLog() throws Exception {
        // Flow-style YAML lists; %mods% in kick_message is replaced with the offending mods.
        config("forbidden_mods: [xray]\nforbidden_contains: [cheat, auto]\nkick_message: 'Weg: %mods%'\n");
        StandInPlayer steve = server.join("Steve");
        send("Steve", "sodium,XRay,AutoCheatMod");
        // One tick lets any task scheduled with runTask run before the check.
        server.tick(1);
        assertFalse(steve.isOnline());
        // XRay matches forbidden_mods despite its case, and AutoCheatMod matches two contains
        // entries yet appears once; the names keep the player's spelling and come out in sorted
        // order.
        assertEquals("kicked: Weg: AutoCheatMod, XRay", last(steve));
        assertTrue(onlyLog().getFileName().toString().endsWith("_BLOCKED.txt"));
    }

    @Test
    void resourcePacksAreSplitAndForbiddenOnesKick() throws Exception {
        StandInPlayer steve = server.join("Steve");
        // The third pack has a leading space after its comma; the expected output shows it
        // trimmed.
        byte[] packs = "Faithful,Stay True, Fabric Mod \"sodium\",ModResourcePackCreator Pack".getBytes(UTF_8);
        server.message("Steve", "mycheck:resourcepacks", packs);
        server.command(steve, "rpcheck show");
        // subList(1, 6) skips entry 0, the mod-list request Steve got on join.
        assertEquals(List.of(PREFIX + "§6Resourcepacks für §eSteve§6:", PREFIX + "§7Echte Resourcepacks (§a2§7):",
                "§fFaithful§7, §fStay True", PREFIX + "§7FM Resourcepacks (§a2§7):",
                "§fFabric Mod \"sodium\"§7, §fModResourcePackCreator Pack"), steve.received.subList(1, 6));
        server.command(steve, "rpcheck last");
        assertTrue(last(steve).endsWith(": §f" + onlyLog().toAbsolutePath()), last(steve));

        // FAITHFUL and stay true match despite their case, and faith also hits Faithful, which is
        // still listed once; the kick text is fixed and takes no kick_message.
        config("forbidden_resourcepacks: [FAITHFUL, stay true]\nresourcepack_contains: [faith]\n");
        server.message("Steve", "mycheck:resourcepacks", packs);
        server.tick(1);
        assertFalse(steve.isOnline());
        assertEquals("kicked: §cResourcepack-Check: Verbotene Packs gefunden:\n§7Faithful, Stay True", last(steve));
    }

    @Test
    void commandsShowLastReloadAndHelp() throws Exception {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        Sender console = server.console;
        send("Steve", "sodium");
        server.command(steve, "modcheck show");
        assertEquals("§fsodium", last(steve));
        // The lowercase name still finds Steve.
        assertEquals("§fsodium", shown("steve"));
        server.command(alex, "modcheck show");
        assertEquals("§cKeine Modliste für §eAlex§c vorhanden (noch nicht gesendet?).", last(alex));
        server.command(console, "modcheck show");
        assertEquals(PREFIX + "§cNur im Spiel ohne Ziel nutzbar: /modcheck show <spieler>", last(console));
        assertEquals(PREFIX + "§cSpieler nicht online oder nicht gefunden: Nobody", shown("Nobody"));
        server.command(console, "modcheck last Steve");
        assertTrue(last(console).endsWith(": §f" + onlyLog().toAbsolutePath()), last(console));
        server.command(alex, "rpcheck last");
        assertEquals(PREFIX + "§cKeine Logdatei für §eAlex§c vorhanden.", last(alex));

        // The file is changed but not reloaded, so the denied reloads below leave sodium allowed
        // until Steve is made op and the reload succeeds.
        Files.writeString(data.resolve("config.yml"), "forbidden_mods: [sodium]\n");
        server.command(steve, "modcheck reload");
        assertEquals("§cKeine Berechtigung.", last(steve));
        server.command(steve, "rpcheck reload");
        assertEquals("§cKeine Berechtigung.", last(steve));
        server.op("Steve");
        server.command(steve, "modcheck reload");
        assertEquals(PREFIX + "§aModCheck-Config neu geladen.", last(steve));
        // Steve was accepted earlier, yet the new list is checked against the reloaded rules and
        // kicks him.
        send("Steve", "sodium");
        server.tick(1);
        assertFalse(steve.isOnline());

        server.command(alex, "modcheck help");
        assertEquals("§7/modcheck reload §8– §7lädt die Config neu", last(alex));
        // rpcheck with no arguments prints the help, whose last line is the reload entry.
        server.command(alex, "rpcheck");
        assertEquals("§7/rpcheck reload §8– §7lädt die Config neu", last(alex));
    }

    @Test
    void tabCompletesSubcommandsAndNamesOnlyForAdmins() {
        StandInPlayer steve = server.join("Steve");
        server.join("Alex");
        // The uppercase S still completes to show, so prefix matching ignores case.
        assertEquals(List.of("show"), server.tab(steve, "modcheck S"));
        assertEquals(List.of("show", "last", "reload"), server.tab(steve, "rpcheck "));
        // Without op no player names are offered; after op they come in join order, and the prefix
        // a matches Alex ignoring case.
        assertEquals(List.of(), server.tab(steve, "modcheck show "));
        server.op("Steve");
        assertEquals(List.of("Steve", "Alex"), server.tab(steve, "modcheck show "));
        assertEquals(List.of("Alex"), server.tab(steve, "rpcheck last a"));
    }

    // === Rules ===
    @Test
    void messageFormatsAndFallbacks() {
        server.join("Steve");
        // The request text echoed back is not stored as a mod list.
        send("Steve", "REQ_MODS");
        assertTrue(shown("Steve").startsWith("§cKeine Modliste"));
        // A frame with no header numbers is one whole message.
        server.message("Steve", CHANNEL, framed("sodium"));
        assertEquals("§fsodium", shown("Steve"));
        // Multi-byte UTF-8 reads as an over-long VarInt: falls back to plain CSV.
        send("Steve", "ééé,x");
        // The list is sorted, and é sorts after x.
        assertEquals("§fx§7, §fééé", shown("Steve"));
        // A chunk with another total drops the parts collected so far.
        server.message("Steve", CHANNEL, framed("a,", 0, 3));
        server.message("Steve", CHANNEL, framed("b", 1, 2));
        server.message("Steve", CHANNEL, framed("c,", 0, 2));
        assertEquals("§fb§7, §fc", shown("Steve"));
    }

    @Test
    void listIsCleanedSortedAndLibrariesSetApart() throws Exception {
        server.join("Steve");
        // Trimmed, with the empty item dropped and the duplicate sodium kept once; fabric-api
        // stays a mod while fabric-x is a library, and the name with five underscores is a library
        // while the one with four is not.
        server.message("Steve", CHANNEL, framed(" Zoom ,sodium,,apple,sodium,Lithium,minecraft,fabric-x,fabric-api,"
                + "com_example,cloth_api,a_b_c_d_e_f,a_b_c_d_e"));
        // No tick is passed, so the log is written as soon as the list arrives.
        String log = Files.readString(onlyLog());
        assertTrue(log.contains("=== Mods (6) ===\na_b_c_d_e\napple\nfabric-api\nLithium\nsodium\nZoom\n"), log);
        assertTrue(log.contains("=== Libraries & APIs (5) ===\na_b_c_d_e_f\ncloth_api\ncom_example\nfabric-x\nminecraft\n"),
                log);
    }

    @Test
    void caseSensitiveMatchingWhenConfigured() throws Exception {
        // With case_insensitive false, xray does not match XRay and Steve stays; the exact
        // spelling kicks him.
        config("case_insensitive: false\nforbidden_mods: [XRay]\n");
        StandInPlayer steve = server.join("Steve");
        send("Steve", "xray");
        server.tick(1);
        assertTrue(steve.isOnline());
        send("Steve", "XRay");
        server.tick(1);
        assertFalse(steve.isOnline());
    }

    @Test
    void quitClearsHalfReceivedChunksAndVerification() {
        server.join("Steve");
        send("Steve", "sodium");
        // Steve is verified and holds half of a two-chunk list when he quits.
        server.message("Steve", CHANNEL, framed("a,", 0, 2));
        server.quit("Steve");
        StandInPlayer again = server.join("Steve");
        // Chunk 1 alone does not complete a list, since chunk 0 was dropped on quit, and the
        // earlier verification was dropped too, so the deadline kicks him.
        server.message("Steve", CHANNEL, framed("b", 1, 2));
        server.tick(100);
        assertFalse(again.isOnline());
    }
}
