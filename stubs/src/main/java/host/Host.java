// Stand-in server program: loads the plug-in jars in <folder>/plugins as a server does, ticks at
// 20 a second on its main thread, and takes console lines that act as the console and as players.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {
    private static final String HELP = """
            Lines the host takes:
              cmd <command line>                  the console runs a command (cmd fochatgames start math)
              join <player> [op] [world]          a player joins (worlds: world, world_nether, world_the_end)
              quit <player>                       a player leaves
              chat <player> <message>             a player chats
              run <player> <command line>         a player runs a command
              tab <console|player> <line>         tab-completes a command line (end it with a space for a new word)
              cursor <player> <material> [amount] puts an item on a player's cursor
              click <player> <slot> [left|right]  a player clicks a slot of the open inventory
              close <player>                      a player closes the open inventory
              dialog <player> submit <value>      a player submits a value in the shown dialog
              dialog <player> cancel              a player presses the dialog's cancel button
              papi <player> <text>                resolves placeholders in a text for a player
              wait <ticks>                        lets the server tick before the next line
              stop                                disables the plug-ins and exits""";

    private final Server server;
    private int waitTicks;

    /** A server in the folder, with the stand-in PlaceholderAPI plug-in present or not. */
    public Host(File folder, boolean placeholderApi) {
        server = new Server(folder);
        if (placeholderApi) {
            server.getPluginManager().addPlugin(new PlaceholderAPIPlugin(), new PluginDescriptionFile(Map.of(
                    "name", "PlaceholderAPI", "main", PlaceholderAPIPlugin.class.getName(), "version", "2.11.6")), null);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        Host host = new Host(new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "server"), !options.contains("--no-placeholderapi"));
        File[] jars = host.server.getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            host.server.getPluginManager().loadPlugin(jar);
        }
        host.enable();
        host.server.print("[server] Ready. Type help for the lines the host takes.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception exception) {
                host.server.print("[server] Console closed: " + exception);
            }
            lines.add("stop");
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();
        for (boolean running = true; running; ) {
            long started = System.currentTimeMillis();
            // One line a tick, so what a line schedules runs before the next line, as when typing.
            String line = host.waitTicks == 0 ? lines.poll() : null;
            if (line != null) {
                running = host.handle(line);
            }
            host.waitTicks = Math.max(0, host.waitTicks - 1);
            host.server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - started)));
        }
        System.exit(0);
    }

    public Server server() {
        return server;
    }

    /** Enables every loaded plug-in, in load order, each after the loaded plug-ins it names in depend:. */
    public void enable() {
        server.getPluginManager().getPlugins().forEach(this::enable);
    }

    private void enable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            // Only depend: is followed here, and a named plug-in that is not loaded is skipped, so
            // the plug-in is still enabled; a real Bukkit server also orders plug-ins after those
            // in softdepend:, and refuses to load a plug-in whose depend: plug-in is absent.
            for (String name : plugin.getDescription().getDepend()) {
                if (server.getPluginManager().getPlugin(name) instanceof JavaPlugin dependency) {
                    enable(dependency);
                }
            }
            server.getPluginManager().enablePlugin(plugin);
        }
    }

    /** Runs one console line on the calling (main) thread; false once the host stops. */
    public boolean handle(String line) throws InterruptedException {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> {
                }
                case "help" -> server.print(HELP);
                case "cmd" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1));
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"),
                        words.length > 2 && !words[2].equals("op") ? words[2] : words.length > 3 ? words[3] : null);
                case "quit" -> player(words[1]).disconnect();
                case "chat" -> player(words[1]).chat(rest(line, 2));
                case "run" -> player(words[1]).performCommand(rest(line, 2));
                case "tab" -> server.print("[tab] " + server.tabComplete(sender(words[1]), rest(line, 2)));
                case "cursor" -> player(words[1]).setCursor(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "click" -> player(words[1]).click(Integer.parseInt(words[2]),
                        words.length > 3 && words[3].equalsIgnoreCase("right") ? ClickType.RIGHT : ClickType.LEFT);
                case "close" -> player(words[1]).closeInventory();
                case "dialog" -> player(words[1]).pressDialogButton(words[2].equalsIgnoreCase("cancel") ? 1 : 0, rest(line, 3));
                case "papi" -> server.print("[placeholders] " + PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2)));
                case "wait" -> waitTicks = Integer.parseInt(words[1]);
                case "stop" -> {
                    server.shutdown();
                    server.print("[server] Stopped.");
                    return false;
                }
                default -> server.print("[server] Unknown line; type help.");
            }
        } catch (RuntimeException exception) {
            server.print("[server] Cannot do that: " + exception);
        }
        return true;
    }

    /** The text after the first words, kept as typed (a trailing space starts a new word). */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private Player player(String name) {
        Player player = server.player(name);
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
    }
}
