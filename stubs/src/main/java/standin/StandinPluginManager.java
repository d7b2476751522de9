// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Keeps the loaded plug-ins and the event handlers found on their listeners, and calls those
 * handlers: in priority order (LOW..MONITOR, then registration order), every handler whose
 * parameter type accepts the event's class.
 */
public final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled, long order) { }

    private static final Comparator<Handler> ORDER =
            Comparator.comparing(Handler::priority).thenComparingLong(Handler::order);

    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Handler>> byEventClass = new ConcurrentHashMap<>();
    private final AtomicLong order = new AtomicLong();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, params[0], annotation.priority(), annotation.ignoreCancelled(), order.incrementAndGet()));
        }
        byEventClass.clear();
    }

    /** Removes every handler registered by the plug-in. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        byEventClass.clear();
    }

    private List<Handler> handlersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> {
            List<Handler> list = new ArrayList<>();
            for (Handler h : handlers) {
                // Any handler whose parameter is a supertype of the event gets it here. Bukkit
                // instead delivers through the event class's own HandlerList, and refuses to
                // register for a class that has none.
                if (h.type().isAssignableFrom(c)) list.add(h);
            }
            list.sort(ORDER);
            return list;
        });
    }

    @Override
    public void callEvent(Event event) throws IllegalStateException {
        // Only the synchronous check is made, so an asynchronous event called on the main thread
        // goes through here, whereas Bukkit throws.
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handler h : handlersFor(event.getClass())) {
            if (!h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logFailure(h, event, e.getCause());
            } catch (Throwable t) {
                logFailure(h, event, t);
            }
        }
    }

    private void logFailure(Handler h, Event event, Throwable t) {
        h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                + h.plugin().getName() + " v" + h.plugin().getPluginMeta().getVersion(), t);
    }
}
