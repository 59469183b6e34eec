/*
 * Handles what follows a chat filter hit. applyViolation records the hit, writes it to the server
 * log and filter.log, and alerts staff. It then asks the database to increment the offense count,
 * and on the main thread stores that count in the player's persistent data and runs the action
 * chosen by threshold. Mutes live in an in-memory map backed by the database, and isMuted fills
 * the map lazily. reload() must run before the first violation, because the Action fields stay
 * null until then.
 */
package me.telridor.christianFilter.punishment;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.telridor.christianFilter.ChristianFilter;
import me.telridor.christianFilter.filter.FilterMatch;
import me.telridor.christianFilter.logging.FilterFileLogger;
import me.telridor.christianFilter.messaging.MessageService;
import me.telridor.christianFilter.storage.DatabaseManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PunishmentService {
    private final ChristianFilter plugin;
    private final DatabaseManager databaseManager;
    private final MessageService messageService;
    private final FilterFileLogger fileLogger;
    private final NamespacedKey offenseKey;
    /**
     * Concurrent because isMuted's database callback writes to it from whichever thread completes
     * the future.
     */
    private final Map<UUID, Instant> mutedPlayers = new ConcurrentHashMap<>();
    /**
     * Incremented once per runAction call, whatever the action does; pardons never lower it. The
     * metrics service reads it.
     */
    private final AtomicLong totalPunishments = new AtomicLong();

    private int offenseResetDays;

    private Action warnAction;
    private Action muteAction;
    private Action kickAction;
    private Action tempBanAction;

    public PunishmentService(ChristianFilter plugin,
                             DatabaseManager databaseManager,
                             MessageService messageService,
                             FilterFileLogger fileLogger) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.messageService = messageService;
        this.fileLogger = fileLogger;
        this.offenseKey = new NamespacedKey(plugin, "offense_count");
    }

    public void reload() {
        this.offenseResetDays = plugin.getConfig().getInt("settings.offense-reset-days", 30);

        ConfigurationSection punishments = plugin.getConfig().getConfigurationSection("punishments");
        // Fallback thresholds 0, 2, 3, 4 apply when a section or key is missing. executeAction
        // never reads warn's threshold, since warn covers every count below mute's.
        this.warnAction = readAction(punishments, "warn", 0);
        this.muteAction = readAction(punishments, "mute", 2);
        this.kickAction = readAction(punishments, "kick", 3);
        this.tempBanAction = readAction(punishments, "tempban", 4);
    }

    public void applyViolation(Player player, String originalMessage, FilterMatch match) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        databaseManager.recordHit(uuid, name, match.rule(), match.type().name(), originalMessage);

        // With log-messages false, only the summary reaches the server log and filter.log, without
        // the player's raw text.
        boolean logMessages = plugin.getConfig().getBoolean("settings.log-messages", true);
        String summary = name + " triggered " + match.type() + " rule=" + match.rule() + " text=" + match.matchedText();
        plugin.getLogger().info("[ChristianFilter] " + summary + (logMessages ? " message=\"" + originalMessage + "\"" : ""));
        fileLogger.log(summary + (logMessages ? " message=\"" + originalMessage + "\"" : ""));

        notifyStaff(player, match, originalMessage);

        // The count arrives asynchronously, and runTask moves the follow-up onto the main thread
        // because it writes player data, sends messages, dispatches commands and kicks.
        databaseManager.incrementOffense(uuid, name, offenseResetDays)
                .thenAccept(count -> Bukkit.getScheduler().runTask(plugin, () -> {
                    setPdcOffense(player, count);
                    executeAction(player, count, match);
                }));
    }

    private void notifyStaff(Player offender, FilterMatch match, String message) {
        if (!plugin.getConfig().getBoolean("settings.alert-staff", true)) {
            return;
        }

        // A 100-character message becomes its first 80 characters plus "...". Escaping comes after
        // truncation, so the player's text is shown literally instead of as MiniMessage
        // formatting.
        String trimmed = message.length() > 80 ? message.substring(0, 80) + "..." : message;
        trimmed = MiniMessage.miniMessage().escapeTags(trimmed);
        Component alert = messageService.parse(plugin.getConfig()
                .getString("messages.staff-alert", "<yellow>[CF]</yellow> <white>{player}</white> blocked by <red>{type}</red> (<gray>{rule}</gray>) <dark_gray>{message}</dark_gray>")
                .replace("{player}", offender.getName())
                .replace("{type}", match.type().name())
                .replace("{rule}", match.rule())
                .replace("{message}", trimmed));

        // Operators get the alert even without the notify permission.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp() || online.hasPermission("christianfilter.notify")) {
                online.sendMessage(alert);
            }
        }
    }

    /**
     * Checks run in ascending order. With the default thresholds, count 1 gives warn, 2 gives
     * mute, 3 gives kick, and 4 or more gives tempban.
     */
    private void executeAction(Player player, int offenseCount, FilterMatch match) {
        if (offenseCount < muteAction.threshold) {
            runAction(player, warnAction, offenseCount, match);
            return;
        }

        if (offenseCount < kickAction.threshold) {
            runAction(player, muteAction, offenseCount, match);
            return;
        }

        if (offenseCount < tempBanAction.threshold) {
            runAction(player, kickAction, offenseCount, match);
            return;
        }

        runAction(player, tempBanAction, offenseCount, match);
    }

    private void runAction(Player player, Action action, int offenseCount, FilterMatch match) {
        totalPunishments.incrementAndGet();
        Map<String, String> vars = new HashMap<>();
        vars.put("player", player.getName());
        vars.put("count", String.valueOf(offenseCount));
        vars.put("rule", match.rule());
        // The configured duration is passed through as a raw number; only the mute branch below
        // treats it as minutes.
        vars.put("duration", String.valueOf(action.duration));

        if (!action.message.isBlank()) {
            player.sendMessage(messageService.parse(replace(action.message, vars)));
        }

        // Only an action named "mute" with a positive duration records a mute. For example,
        // duration 10 sets expiry ten minutes from now, both in memory and in the database.
        if ("mute".equalsIgnoreCase(action.name) && action.duration > 0L) {
            Instant expiry = Instant.now().plus(Duration.ofMinutes(action.duration));
            mutedPlayers.put(player.getUniqueId(), expiry);
            databaseManager.setMute(player.getUniqueId(), expiry);
        }

        // Runs as console after placeholders are filled, so "{player}" in the configured command
        // becomes the offender's name.
        if (!action.command.isBlank()) {
            String command = replace(action.command, vars);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }

        // The kick reuses the action's message as the kick reason and happens after any configured
        // command has run.
        if ("kick".equalsIgnoreCase(action.name) && !player.isDead()) {
            player.kick(messageService.parse(replace(action.message, vars)));
        }
    }

    /**
     * An in-memory entry is checked against the clock, and an expired one is removed from memory
     * and the database. On a miss, the method returns false at once and starts a database lookup
     * that fills the map, so a stored mute takes effect only on a later call.
     */
    public boolean isMuted(Player player) {
        Instant inMemory = mutedPlayers.get(player.getUniqueId());
        if (inMemory != null) {
            if (Instant.now().isAfter(inMemory)) {
                mutedPlayers.remove(player.getUniqueId());
                databaseManager.clearMute(player.getUniqueId());
                return false;
            }
            return true;
        }

        databaseManager.getMuteExpiry(player.getUniqueId()).thenAccept(expiry -> {
            if (expiry != null && Instant.now().isBefore(expiry)) {
                mutedPlayers.put(player.getUniqueId(), expiry);
            }
        });

        return false;
    }

    public Component muteMessage(Player player) {
        Instant expiry = mutedPlayers.get(player.getUniqueId());
        // toMinutes rounds down and the result is floored at 1, so 30 seconds left or an
        // already-passed expiry both show 1. No entry shows 0.
        long minutes = expiry == null ? 0L : Math.max(1L, Duration.between(Instant.now(), expiry).toMinutes());
        return messageService.parse(plugin.getConfig()
                .getString("messages.muted", "<red>You are muted for {duration} more minutes.</red>")
                .replace("{duration}", String.valueOf(minutes)));
    }

    /**
     * Clears the offense count only; an active mute stays, unlike pardon.
     */
    public void resetOffenses(Player player) {
        setPdcOffense(player, 0);
        databaseManager.resetOffenses(player.getUniqueId());
    }

    public void pardon(Player player) {
        clearMute(player.getUniqueId());
        setPdcOffense(player, 0);
        databaseManager.resetOffenses(player.getUniqueId());
    }

    /**
     * Without a Player object the persistent-data count cannot be touched here; it stays until the
     * next setPdcOffense for that player.
     */
    public void pardon(UUID uuid) {
        clearMute(uuid);
        databaseManager.resetOffenses(uuid);
    }

    public void clearMute(Player player) {
        clearMute(player.getUniqueId());
    }

    public void clearMute(UUID uuid) {
        mutedPlayers.remove(uuid);
        databaseManager.clearMute(uuid);
    }

    /**
     * Only the in-memory map is cleared; database mutes remain and isMuted reloads them.
     */
    public void shutdown() {
        mutedPlayers.clear();
    }

    public long getTotalPunishments() {
        return totalPunishments.get();
    }

    /**
     * A missing punishments section or node yields the fallback threshold with empty message and
     * command and zero duration, so such an action only counts toward the total.
     */
    private Action readAction(ConfigurationSection punishments, String node, int fallbackThreshold) {
        if (punishments == null) {
            return new Action(node, fallbackThreshold, "", "", 0L);
        }

        ConfigurationSection section = punishments.getConfigurationSection(node);
        if (section == null) {
            return new Action(node, fallbackThreshold, "", "", 0L);
        }

        return new Action(
                node,
                section.getInt("threshold", fallbackThreshold),
                section.getString("message", ""),
                section.getString("command", ""),
                section.getLong("duration", 0L)
        );
    }

    /**
     * Each "{key}" is replaced literally in map iteration order, and placeholders without an entry
     * are left as written.
     */
    private String replace(String raw, Map<String, String> vars) {
        String output = raw;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            output = output.replace("{" + e.getKey() + "}", e.getValue());
        }
        return output;
    }

    /**
     * Mirrors the latest count onto the player under offense_count. The punishment decision uses
     * the database result, not this value.
     */
    private void setPdcOffense(Player player, int offenseCount) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.set(offenseKey, PersistentDataType.INTEGER, offenseCount);
    }

    /**
     * The name is the config node, and runAction matches it against "mute" and "kick" to decide on
     * muting and kicking.
     */
    public record Action(String name, int threshold, String message, String command, long duration) {}
}
