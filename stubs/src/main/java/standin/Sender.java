// Stand-in for the server that loads the plug-in: the console, which may run every command.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class Sender implements CommandSender {
    final StandInServer server;
    private final String name;
    /** Everything that reached this sender, as printed after its name. */
    public final List<String> received = new ArrayList<>();

    Sender(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    void receive(String what) {
        received.add(what);
        server.print(name + " <- " + what);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
