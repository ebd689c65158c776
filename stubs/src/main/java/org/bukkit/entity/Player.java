// Stand-in for the Bukkit API: a player on the server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    void kickPlayer(String message);

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
