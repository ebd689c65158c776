// Stand-in for the server that loads the plug-in: not a Minecraft server, only the parts that the
// plug-in calls, played from console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, Messenger, BukkitScheduler {
    private record Handler(Listener listener, Method method) {}

    private record Task(long due, Runnable task) {}

    private final Path folder;
    private final PrintStream out;
    public final Sender console = new Sender(this, "console");
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    /** The plug-in's data folder is plugins/NAME/ under the given folder. */
    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    void print(String line) {
        out.println(line);
    }

    // === Loading ===
    /** Loads the plug-in from a jar, or a folder, that holds its plugin.yml, and enables it. */
    public void load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) map.keySet().forEach(key -> commands.add(key.toString()));
        plugin = loader.loadClass((String) description.get("main")).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), logger);
        Bukkit.setServer(this);
        plugin.onEnable();
        print("Enabled " + name);
    }

    public void stop() {
        plugin.onDisable();
        print("Stopped");
    }

    // === Players ===
    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name);
        if (online.putIfAbsent(name.toLowerCase(Locale.ROOT), player) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        print(name + " joined");
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        leave(player(name));
    }

    void leave(StandInPlayer player) {
        player.online = false;
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        print(player.getName() + " left");
        fire(new PlayerQuitEvent(player));
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        print(name + " is op");
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    // === Events ===
    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, so a private @EventHandler method never fires;
        // Bukkit also scans the class's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    private void fire(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A throwing handler aborts the event and the join, quit or kick that fired it;
                // Bukkit logs the failure and goes on to the next handler.
                throw new IllegalStateException("Event handler failed: " + handler.method(), e);
            }
        }
    }

    // === Channels ===
    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public void registerIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        // Any channel string is accepted; Bukkit rejects malformed or reserved channel names with
        // an exception.
        incoming.computeIfAbsent(channel, key -> new ArrayList<>()).add(listener);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
        outgoing.computeIfAbsent(owner, key -> new HashSet<>()).add(channel);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        incoming.getOrDefault(channel, new ArrayList<>()).remove(listener);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin owner, String channel) {
        outgoing.getOrDefault(owner, new HashSet<>()).remove(channel);
    }

    boolean isOutgoing(Plugin owner, String channel) {
        return outgoing.getOrDefault(owner, Set.of()).contains(channel);
    }

    /** A plug-in message from a player; dropped when no listener is registered for its channel. */
    public void message(String name, String channel, byte[] message) {
        StandInPlayer player = player(name);
        List<PluginMessageListener> listeners = incoming.getOrDefault(channel, List.of());
        print(name + " -> [" + channel + "] " + message.length + " bytes" + (listeners.isEmpty() ? ", dropped" : ""));
        for (PluginMessageListener listener : listeners) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }

    // === Scheduler ===
    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        runTaskLater(owner, task, 1);
    }

    @Override
    public void runTaskLater(Plugin owner, Runnable task, long delay) {
        tasks.add(new Task(currentTick + delay, task));
    }

    /** Passes ticks one by one, running each task when its tick comes, in the order given. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            List<Task> due = tasks.stream().filter(task -> task.due() <= currentTick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.task().run());
        }
        print("Tick " + currentTick);
    }

    // === Commands ===
    private Command findCommand(String label) {
        for (String name : commands) {
            if (name.equalsIgnoreCase(label)) return new Command(name);
        }
        return null;
    }

    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" ");
        Command command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        // The return value is ignored, and the permissions and aliases in plugin.yml are not
        // applied; Bukkit checks the declared permission first and prints the usage text when
        // onCommand returns false.
        plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A line that ends in a space completes an empty last argument. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = findCommand(words[0]);
        List<String> result = command == null ? List.of()
                : plugin.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("Completions: " + result);
        return result;
    }

    // === Console ===
    /** Runs one console line (see README); false once the server has stopped. */
    public boolean runLine(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "quit" -> quit(words[1]);
            case "op" -> op(words[1]);
            case "msg", "msghex" -> {
                String[] rest = words[2].split(" ", 2);
                byte[] message = words[0].equals("msg")
                        ? rest[1].getBytes(StandardCharsets.UTF_8) : HexFormat.of().parseHex(rest[1]);
                message(words[1], rest[0], message);
            }
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "as" -> command(player(words[1]), words[2]);
            case "tab" -> tab(words[1].equals("console") ? console : player(words[1]), words[2]);
            case "stop" -> {
                stop();
                return false;
            }
            default -> command(console, line);
        }
        return true;
    }

    /** Loads the plug-in jar given as the argument and reads console lines from standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(""), System.out);
        server.load(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.runLine(line)) return;
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
