// Stand-in for the server that loads the plug-in: a player as an offline-mode server knows him.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandInPlayer extends Sender implements Player {
    private final UUID uuid;
    boolean online = true;

    StandInPlayer(StandInServer server, String name) {
        super(server, name);
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Each permission follows op status alone; Bukkit also applies plugin.yml defaults, such
        // as default: true for everyone.
        return server.isOp(getName());
    }

    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        receive("kicked: " + message);
        server.leave(this);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoing(source, channel)) {
            throw new IllegalArgumentException("Channel not registered as outgoing: " + channel);
        }
        receive("[" + channel + "] " + new String(message, StandardCharsets.UTF_8));
    }
}
