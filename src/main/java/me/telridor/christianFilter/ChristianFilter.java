/*
 * Boots the plugin: onEnable builds the shared services in dependency order, then hooks up the
 * event listeners, the admin command and metrics, and onDisable shuts services down. The services
 * are created first because PunishmentService takes the database manager, message service and file
 * logger, and MetricsService takes the filter engine and punishment service. Listeners and the
 * command receive only the plugin and reach the services through its getters, which return null
 * until onEnable has assigned them. reloadPlugin rereads the config and then reloads the services
 * that hold config-derived state.
 */
package me.telridor.christianFilter;

import java.time.Instant;

import me.telridor.christianFilter.command.CfCommand;
import me.telridor.christianFilter.filter.FilterEngine;
import me.telridor.christianFilter.listener.BookFilterListener;
import me.telridor.christianFilter.listener.ChatFilterListener;
import me.telridor.christianFilter.listener.CommandFilterListener;
import me.telridor.christianFilter.listener.SignFilterListener;
import me.telridor.christianFilter.logging.FilterFileLogger;
import me.telridor.christianFilter.messaging.MessageService;
import me.telridor.christianFilter.metrics.MetricsService;
import me.telridor.christianFilter.punishment.PunishmentService;
import me.telridor.christianFilter.storage.DatabaseManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChristianFilter extends JavaPlugin {

    /**
     * Captured when the plugin object is constructed rather than in onEnable; the info subcommand
     * measures uptime from this instant.
     */
    private final Instant startedAt = Instant.now();

    private DatabaseManager databaseManager;
    private FilterEngine filterEngine;
    private MessageService messageService;
    private FilterFileLogger filterFileLogger;
    private PunishmentService punishmentService;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        messageService = new MessageService(this);
        filterFileLogger = new FilterFileLogger(this);
        databaseManager = new DatabaseManager(this);
        // The database is initialized before PunishmentService, which is handed this manager two
        // lines below.
        databaseManager.initialize();
        filterEngine = new FilterEngine(this);
        filterEngine.reload();
        // Constructed only after its four dependencies exist; passing a null service here would
        // defer the failure to its first use.
        punishmentService = new PunishmentService(this, databaseManager, messageService, filterFileLogger);
        punishmentService.reload();

        // Registered after every service is assigned, so a getter called from an event handler or
        // the command returns a built object rather than null.
        registerListeners();
        registerCommand();

        // The metrics service is kept only as a local; it is not shut down in onDisable.
        MetricsService metricsService = new MetricsService(this, filterEngine, punishmentService);
        metricsService.initialize();

        getLogger().info("ChristianFilter enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have thrown before assigning it, and
        // Bukkit still calls onDisable for a plugin that was enabled.
        if (punishmentService != null) {
            // Punishments are shut down before the database manager that was passed to them.
            punishmentService.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (filterFileLogger != null) {
            filterFileLogger.shutdown();
        }
        getLogger().info("ChristianFilter disabled.");
    }

    public void reloadPlugin() {
        // The config is reread from disk first, so the service reloads that follow can see the new
        // values.
        reloadConfig();
        messageService.reload();
        filterEngine.reload();
        punishmentService.reload();
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new ChatFilterListener(this), this);
        getServer().getPluginManager().registerEvents(new SignFilterListener(this), this);
        getServer().getPluginManager().registerEvents(new BookFilterListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandFilterListener(this), this);
    }

    private void registerCommand() {
        PluginCommand command = getCommand("christianfilter");
        // Bukkit's getCommand returns null when plugin.yml does not declare the command; throwing
        // here aborts onEnable.
        if (command == null) {
            throw new IllegalStateException("Command christianfilter is not defined in plugin.yml");
        }
        CfCommand cfCommand = new CfCommand(this);
        // One instance serves as both executor and tab completer, so both paths share the same
        // permission check.
        command.setExecutor(cfCommand);
        command.setTabCompleter(cfCommand);
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public FilterEngine getFilterEngine() {
        return filterEngine;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public FilterFileLogger getFilterFileLogger() {
        return filterFileLogger;
    }

    public PunishmentService getPunishmentService() {
        return punishmentService;
    }
}
