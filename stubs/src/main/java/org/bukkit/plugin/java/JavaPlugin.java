// Stand-in of the Bukkit API: the base class of a plug-in. The server stand-in calls init before
// onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private static final Map<ClassLoader, JavaPlugin> PLUGINS = new ConcurrentHashMap<>();
    private Server server;
    private File dataFolder;
    private Logger logger;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        logger = Logger.getLogger(name);
        PLUGINS.put(getClass().getClassLoader(), this);
    }

    // The plug-in whose class loader loaded the class.
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        // An unknown class gives null here, whereas Bukkit throws IllegalArgumentException.
        return PLUGINS.get(clazz.getClassLoader());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
