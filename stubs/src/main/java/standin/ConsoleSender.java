// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

/** The server console: has every permission and keeps what it receives as plain text. */
public final class ConsoleSender implements CommandSender {
    private final StandinServer server;
    private final List<String> messages = new ArrayList<>();

    ConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }

    @Override
    public void sendMessage(Component message) {
        receive("message", message);
    }

    @Override
    public void sendActionBar(Component message) {
        receive("actionbar", message);
    }

    private void receive(String kind, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        synchronized (messages) {
            messages.add(text);
        }
        server.echo("console", kind, text);
    }

    /** A copy of the plain-text messages (and action bars) received so far. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
