// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;

/**
 * Runs the stand-in server with one plug-in:
 * {@code java -jar standin-server-1.0.0-all.jar <plugin-jar> [serverDir]} (serverDir defaults to ./run).
 * Ticks 20 times a second; console lines (read from stdin, handled between ticks on the main thread):
 * a command line run as the console ("brarevik help", optional '/'); "join NAME"; "quit NAME";
 * "as NAME command line"; "tab command line" (completions); "stop" or end of input to stop.
 */
public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: java -jar standin-server-1.0.0-all.jar <plugin-jar> [serverDir]");
            System.exit(2);
        }
        File jar = new File(args[0]);
        File dir = new File(args.length > 1 ? args[1] : "run");
        StandinServer server = StandinServer.start(dir);
        server.setEcho(true);
        say("Starting the stand-in server in " + dir.getAbsolutePath());
        Plugin plugin = server.loadPlugin(jar);
        server.enablePlugin(plugin);
        say("Ready (" + plugin.getName() + " " + (plugin.isEnabled() ? "enabled" : "NOT enabled")
                + "). Type a command, join NAME, quit NAME, as NAME <command>, tab <command>, or stop.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("stdin: " + e.getMessage());
            }
            lines.add(END);
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        boolean running = true;
        while (running) {
            server.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            while (running) {
                long wait = next - System.nanoTime();
                if (wait <= 0) break;
                String line = lines.poll(wait, TimeUnit.NANOSECONDS);
                if (line != null) running = handle(server, line);
            }
            if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(1)) next = System.nanoTime(); // far behind: no burst
        }
        say("Stopping");
        server.shutdown();
        System.out.flush();
        System.exit(0);
    }

    /** Handles one console line; false when the server should stop. */
    private static boolean handle(StandinServer server, String raw) {
        if (END.equals(raw)) return false;
        String line = raw.strip();
        if (line.isEmpty()) return true;
        String[] words = line.split("\\s+", 3);
        String first = words[0].toLowerCase();
        try {
            switch (first) {
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    if (words.length < 2) { say("usage: join NAME"); break; }
                    if (server.getPlayerExact(words[1]) != null) { say(words[1] + " is already online"); break; }
                    StandinPlayer p = server.join(words[1]);
                    if (p != null) say(p.getName() + " is online (" + p.getUniqueId() + ")");
                }
                case "quit" -> {
                    StandinPlayer p = words.length < 2 ? null : server.getPlayerExact(words[1]);
                    if (p == null) { say("No player online by that name"); break; }
                    server.quit(p);
                    say(p.getName() + " is offline");
                }
                case "as" -> {
                    StandinPlayer p = words.length < 3 ? null : server.getPlayerExact(words[1]);
                    if (p == null) { say(words.length < 3 ? "usage: as NAME <command>" : "No player " + words[1] + " online"); break; }
                    server.dispatchCommand(p, words[2]);
                }
                case "tab" -> {
                    String typed = raw.stripLeading();
                    String rest = typed.length() > 4 ? typed.substring(4) : "";
                    List<String> options = server.tabComplete(server.getConsole(), rest);
                    say("completions: " + options);
                }
                default -> server.dispatchCommand(server.getConsole(), line);
            }
        } catch (RuntimeException e) {
            say("error: " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    private static void say(String text) {
        System.out.println("[server] " + text);
    }
}
