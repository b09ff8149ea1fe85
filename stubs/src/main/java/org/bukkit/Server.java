// Stand-in of a Minecraft server with the Bukkit API, written from this project's calls: it loads
// a plug-in from its plugin.yml, dispatches command lines, asks tab completers, fires
// PlayerJoinEvent and runs the scheduler one tick at a time. main() is a console around it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private String pluginName;

    public Server() {
        // A new server replaces the static one here, whereas Bukkit.setServer refuses a second
        // server.
        Bukkit.server = this;
    }

    // Reads plugin.yml through the loader, declares its commands, creates the main class and
    // enables it, with its data folder in pluginsFolder.
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        pluginName = name + " v" + description.get("version");
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((command, options) ->
                commands.put(command, new PluginCommand(command, options == null ? null : (String) options.get("usage"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.getLogger().info("Enabling " + pluginName);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Only onDisable runs here. Bukkit also cancels the plug-in's tasks and unregisters its
     * listeners.
     */
    public void disable() {
        plugin.getLogger().info("Disabling " + pluginName);
        plugin.onDisable();
    }

    public Player join(String name) {
        Player player = new Player(name);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    // Runs a command line as its sender types it, with or without the leading "/".
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    // What the command's tab completer offers; a trailing space starts a new, empty argument.
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Players are never removed here, whereas a server drops them from this list when they quit.
     */
    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    // java -jar bukkit-stand-in-1.0.jar PLUGIN.jar: loads the plug-in (data folder plugins/<name>/),
    // ticks 20 times a second and reads console lines: "join NAME", "NAME /command ...",
    // "tab NAME /command ...", "stop", or a console command. End of input stops the server too.
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server();
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()),
                new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                in.lines().forEach(lines::add);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    server.disable();
                    System.exit(0);
                }
                try {
                    server.consoleLine(line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    private void consoleLine(String line) {
        String[] words = line.split(" ", 2);
        Player player = words.length == 2 ? players.get(words[0]) : null;
        if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
        } else if (words[0].equals("tab") && words.length == 2) {
            String[] tab = words[1].split(" ", 2);
            System.out.println(tabComplete(players.get(tab[0]), tab[1]));
        } else if (player != null && words[1].startsWith("/")) {
            dispatch(player, words[1]);
        } else {
            dispatch(console, line);
        }
    }
}
