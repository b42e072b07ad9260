// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plug-ins, holds their commands and permissions, and passes events to their handlers. */
public final class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, List<String>> permissionChildren = new HashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Host only: loads a plug-in jar (or classes folder) through its own class loader, as a server does. */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        // A class this jar does not hold is looked up in the other plug-ins' jars, as a server does.
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    return super.findClass(name);
                } catch (ClassNotFoundException missing) {
                    for (URLClassLoader other : loaders) {
                        if (other.findResource(name.replace('.', '/') + ".class") != null) {
                            return other.loadClass(name);
                        }
                    }
                    throw missing;
                }
            }
        };
        loaders.add(loader);
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(file + " has no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream stream = descriptor.openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
        addPlugin(plugin, description, loader);
        return plugin;
    }

    /** Host only: adds a plug-in, its commands and its permissions. */
    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), loader);
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        description.getCommands().forEach((name, settings) -> {
            Command command = new Command(name, PluginDescriptionFile.list(settings == null ? null : settings.get("aliases")), plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        description.getPermissions().forEach((node, settings) -> {
            permissionDefaults.put(node, String.valueOf(settings.getOrDefault("default", "op")).toLowerCase(Locale.ROOT));
            if (settings.get("children") instanceof Map<?, ?> children) {
                // Only the child names are kept, so a child set to false still grants its node,
                // whereas in Bukkit such a child takes the node away.
                permissionChildren.put(node, children.keySet().stream().map(String::valueOf).toList());
            }
        });
    }

    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks and event handlers. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
        }
    }

    public Plugin getPlugin(String name) {
        // Names match ignoring case here, while Bukkit's lookup is case-sensitive.
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Host only: the command of that name or alias. */
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Operators hold every node; others hold the nodes given to them, their children, and the
     * nodes whose default is true.
     */
    public boolean permits(String node, boolean op, Set<String> granted) {
        // Operators pass before the default is read, so a node whose default is "not op" is held
        // by operators too, while Bukkit denies it to them.
        return op || List.of("true", "not op").contains(permissionDefaults.get(node)) || granted.stream().anyMatch(held -> grants(held, node));
    }

    private boolean grants(String held, String node) {
        return held.equals(node) || permissionChildren.getOrDefault(held, List.of()).stream().anyMatch(child -> grants(child, node));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public handler is skipped; Bukkit also looks
        // at the listener class's own declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            registerEvent(type, listener, handler.priority(), (ignored, event) -> {
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException exception) {
                    throw new EventException(exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new EventException(exception);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        // A disabled plug-in may register here, while Bukkit throws IllegalPluginAccessException
        // then.
        try {
            HandlerList handlers = (HandlerList) type.getMethod("getHandlerList").invoke(null);
            handlers.register(new HandlerList.Registration(listener, priority, executor, plugin, ignoreCancelled));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException(type.getName() + " has no static getHandlerList", exception);
        }
    }

    /** Passes the event to each handler in priority order; a handler that throws is logged and skipped. */
    public void callEvent(Event event) {
        // Handlers run on any thread and whether or not their plug-in is enabled; Bukkit throws
        // IllegalStateException for an event called on the wrong thread and skips disabled
        // plug-ins.
        for (HandlerList.Registration registration : event.getHandlers().getRegisteredListeners()) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (EventException | RuntimeException exception) {
                Throwable cause = exception instanceof EventException ? exception.getCause() : exception;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin().getName(), cause);
            }
        }
    }
}
