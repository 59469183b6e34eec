// Stand-in for a Paper server (no registry reachable here serves one): it loads plug-ins, runs their
// events, commands and tasks, and takes one action a line from its console.
package me.telridor.standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };

    private record RegisteredHandler(Listener listener, Method method, EventHandler annotation) {
    }

    /** A server in the given folder that prints what players, the console and the log get to out. */
    public StandInServer(File folder, PrintStream out) throws Exception {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        // bStats' server can't be reached from here, and no run may send to it.
        File metricsConfig = new File(folder, "plugins/bStats/config.yml");
        if (!metricsConfig.exists()) {
            Files.createDirectories(metricsConfig.getParentFile().toPath());
            Files.writeString(metricsConfig.toPath(), "enabled: false\n");
        }
    }

    /** java -jar paper-standin.jar [folder]: loads folder/plugins/*.jar, then one action a line from stdin. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        server.enablePlugins();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.equals("stop"); line = console.readLine()) {
            try {
                server.handle(line);
            } catch (Exception ex) {
                server.print("Error: " + ex);
            }
        }
        server.stop();
    }

    /** Reads plugin.yml from the loader, creates the main class and gives it its folder, config, logger and commands. */
    public void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + description.getName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        description.getCommands().forEach((name, values) -> {
            PluginCommand command = plugin.getCommand(name);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            Object aliases = values == null ? null : values.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        });
        plugins.add(plugin);
    }

    public void enablePlugins() throws Exception {
        onMain(() -> plugins.forEach(plugin -> plugin.setEnabled(true)));
    }

    public void stop() throws Exception {
        if (mainThread.isShutdown()) {
            return;
        }
        onMain(() -> plugins.forEach(plugin -> plugin.setEnabled(false)));
        mainThread.shutdown();
    }

    /** One console line: a player's action, or else a console command. */
    public void handle(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> onMain(() -> {
                players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, words[1])).setOnline(true);
                print(words[1] + " joined the game");
            });
            case "quit" -> onMain(() -> {
                player(words[1]).setOnline(false);
                print(words[1] + " left the game");
            });
            case "op" -> player(words[1]).setOp(true);
            case "perm" -> player(words[1]).grant(rest);
            case "chat" -> {
                if (fire(new AsyncChatEvent(player(words[1]), Component.text(rest)))) {
                    print("<" + words[1] + "> " + rest);
                }
            }
            case "sign" -> onMain(() -> {
                if (fire(new SignChangeEvent(player(words[1]), components(rest)))) {
                    print(words[1] + " wrote a sign: " + rest);
                }
            });
            case "book" -> onMain(() -> {
                if (fire(new PlayerEditBookEvent(player(words[1]), () -> components(rest)))) {
                    print(words[1] + " wrote a book: " + rest);
                }
            });
            case "cmd" -> onMain(() -> {
                if (fire(new PlayerCommandPreprocessEvent(player(words[1]), rest))) {
                    dispatchCommand(player(words[1]), rest.substring(1));
                }
            });
            case "tab" -> onMain(() -> print(String.join(", ", tabComplete(line.substring(4)))));
            default -> onMain(() -> dispatchCommand(console, line));
        }
    }

    void print(String line) {
        out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public List<Listener> getRegisteredListeners() {
        return handlers.stream().map(RegisteredHandler::listener).distinct().toList();
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static List<Component> components(String text) {
        return Arrays.stream(text.split("\\|")).map(line -> (Component) Component.text(line)).toList();
    }

    private boolean fire(Event event) {
        callEvent(event);
        return !event.isCancelled();
    }

    private void onMain(Runnable task) throws Exception {
        mainThread.submit(task).get();
    }

    private List<String> tabComplete(String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null ? null : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        return completions == null ? List.of() : completions;
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed at false here, whereas Paper reports the online-mode setting from
        // server.properties.
        return false;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends StandInPlayer> getOnlinePlayers() {
        // A snapshot taken at the call, whereas Paper returns a live unmodifiable view of its
        // player list.
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(this, name);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // Only bare names and aliases from plugin.yml are known here; Bukkit also accepts each
        // command under a pluginname: prefix.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + commandLine));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned here; Bukkit also takes the
        // listener class's own non-public @EventHandler methods. The plugin argument is ignored,
        // where Bukkit refuses to register for a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Runs the handlers that take this event, in priority order, skipping ignoreCancelled ones once it is cancelled. */
    @Override
    public void callEvent(Event event) {
        // Handlers are matched by isInstance on their parameter type; Bukkit instead binds each
        // handler to the handler list of the event class it names.
        for (RegisteredHandler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                    && !(handler.annotation().ignoreCancelled() && event.isCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException ex) {
                    ex.printStackTrace(out);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored and the returned task is an empty object; Bukkit refuses
        // tasks from a disabled plugin and returns a task that carries an id and can be cancelled.
        mainThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace(out);
            }
        });
        return new BukkitTask() {
        };
    }
}
