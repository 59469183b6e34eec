/*
 * Implements the christianfilter admin command and its tab completion. onCommand rejects senders
 * without the admin permission, then dispatches on the lowercased first argument to one handler
 * per subcommand. Config, word-list and punishment handlers call the plugin's services directly
 * and reply through MessageService keys. Stats and history query the database through futures and
 * use the Bukkit scheduler to send their replies on the main server thread. Tab completion offers
 * subcommand names and, for the four subcommands that take a player, online player names.
 */
package me.telridor.christianFilter.command;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import me.telridor.christianFilter.ChristianFilter;
import me.telridor.christianFilter.filter.FilterMatch;
import me.telridor.christianFilter.storage.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CfCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion; onCommand's switch is separate, so a new subcommand has to be
     * added in both places.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "reload",
            "info",
            "stats",
            "addword",
            "removeword",
            "check",
            "history",
            "pardon",
            "unmute"
    );

    private final ChristianFilter plugin;

    public CfCommand(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("christianfilter.admin")) {
            plugin.getMessageService().send(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            plugin.getMessageService().send(sender, "usage");
            return true;
        }

        // Lowercasing lets "/cf Reload" and "/cf reload" reach the same case.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload" -> doReload(sender);
            case "info" -> doInfo(sender);
            case "stats" -> doStats(sender, args);
            case "addword" -> doAddWord(sender, args);
            case "removeword" -> doRemoveWord(sender, args);
            case "check" -> doCheck(sender, args);
            case "history" -> doHistory(sender, args);
            case "pardon" -> doPardon(sender, args);
            case "unmute" -> doUnmute(sender, args);
            default -> plugin.getMessageService().send(sender, "usage");
        }

        return true;
    }

    private void doReload(CommandSender sender) {
        plugin.reloadPlugin();
        plugin.getMessageService().send(sender, "reloaded");
    }

    private void doInfo(CommandSender sender) {
        // Uptime is shown as whole hours plus leftover minutes, with seconds dropped and days
        // folded into hours: 26h 5m 40s gives hours 26, then minusHours leaves 5m 40s, so "26h
        // 5m".
        Duration uptime = Duration.between(plugin.getStartedAt(), Instant.now());
        long hours = uptime.toHours();
        long minutes = uptime.minusHours(hours).toMinutes();
        // The patterns value is the sum of manual and generated pattern counts. Map.of rejects
        // null values, so every value here has to be non-null.
        plugin.getMessageService().send(sender, "info", Map.of(
                "version", plugin.getDescription().getVersion(),
                "author", String.join(", ", plugin.getDescription().getAuthors()),
                "words", String.valueOf(plugin.getFilterEngine().getWordCount()),
                "patterns", String.valueOf(plugin.getFilterEngine().getManualPatternCount() + plugin.getFilterEngine().getGeneratedPatternCount()),
                "domains", String.valueOf(plugin.getFilterEngine().getDomainCount()),
                "uptime", hours + "h " + minutes + "m"
        ));
    }

    private void doStats(CommandSender sender, String[] args) {
        DatabaseManager db = plugin.getDatabaseManager();

        // A second argument selects per-player stats; without it, global stats are shown.
        if (args.length >= 2) {
            String playerName = args[1];
            // thenCombine runs its function only after both queries finish, and only if neither
            // fails; otherwise no reply is sent. The function may run on whatever thread completed
            // the futures, so runTask moves the chat output onto the main thread.
            db.totalForPlayer(playerName).thenCombine(db.topRulesForPlayer(playerName, 10), (total, rules) -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(plugin.getMessageService().parse("<gold>ChristianFilter stats for " + playerName + "</gold>"));
                    sender.sendMessage(plugin.getMessageService().parse("<gray>Total blocks:</gray> <white>" + total + "</white>"));
                    if (rules.isEmpty()) {
                        sender.sendMessage(plugin.getMessageService().parse("<gray>No blocked entries for this player.</gray>"));
                    } else {
                        sender.sendMessage(plugin.getMessageService().parse("<yellow>Top triggered rules:</yellow>"));
                        for (DatabaseManager.StatEntry entry : rules) {
                            sender.sendMessage(plugin.getMessageService().parse("<gray>-</gray> <white>" + entry.key() + "</white> <dark_gray>(" + entry.count() + ")</dark_gray>"));
                        }
                    }
                });
                // thenCombine needs a BiFunction, so the reply logic returns null as a placeholder
                // result.
                return null;
            });
            return;
        }

        // Pair the first two results so they can be combined with the totals
        db.topRules(10)
                .thenCombine(db.topPlayers(10), (rules, players) -> new Object[]{rules, players})
                .thenCombine(db.totals(), (combined, totals) -> {
                    // These unchecked casts depend on the array built one step earlier: index 0
                    // holds the rules list and index 1 holds the players list.
                    List<DatabaseManager.StatEntry> rules = (List<DatabaseManager.StatEntry>) combined[0];
                    List<DatabaseManager.StatEntry> players = (List<DatabaseManager.StatEntry>) combined[1];
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(plugin.getMessageService().parse("<gold>ChristianFilter stats</gold>"));
                        sender.sendMessage(plugin.getMessageService().parse("<gray>Total today:</gray> <white>" + totals.today() + "</white>"));
                        sender.sendMessage(plugin.getMessageService().parse("<gray>Total this week:</gray> <white>" + totals.week() + "</white>"));
                        sender.sendMessage(plugin.getMessageService().parse("<gray>Total all-time:</gray> <white>" + totals.allTime() + "</white>"));
                        sender.sendMessage(plugin.getMessageService().parse("<yellow>Top rules:</yellow>"));
                        for (DatabaseManager.StatEntry entry : rules) {
                            sender.sendMessage(plugin.getMessageService().parse("<gray>-</gray> <white>" + entry.key() + "</white> <dark_gray>(" + entry.count() + ")</dark_gray>"));
                        }
                        sender.sendMessage(plugin.getMessageService().parse("<yellow>Top offending players:</yellow>"));
                        for (DatabaseManager.StatEntry entry : players) {
                            sender.sendMessage(plugin.getMessageService().parse("<gray>-</gray> <white>" + entry.key() + "</white> <dark_gray>(" + entry.count() + ")</dark_gray>"));
                        }
                    });
                    return null;
                });
    }

    private void doAddWord(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageService().send(sender, "usage-addword");
            return;
        }
        // Only args[1] is used and it is lowercased both for storage and for the reply; any
        // further arguments are ignored.
        plugin.getFilterEngine().addWord(args[1].toLowerCase());
        plugin.getMessageService().send(sender, "word-added", Map.of("word", args[1].toLowerCase()));
    }

    private void doRemoveWord(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageService().send(sender, "usage-removeword");
            return;
        }
        // The boolean returned by removeWord selects between the success key and the not-found
        // key.
        boolean removed = plugin.getFilterEngine().removeWord(args[1].toLowerCase());
        plugin.getMessageService().send(sender, removed ? "word-removed" : "word-not-found", Map.of("word", args[1].toLowerCase()));
    }

    private void doCheck(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageService().send(sender, "usage-check");
            return;
        }

        // Everything after the subcommand is rejoined with single spaces, so args ["check", "bad",
        // "word"] is tested as "bad word".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        Optional<FilterMatch> match = plugin.getFilterEngine().findMatch(message, true, true, true);
        if (match.isPresent()) {
            FilterMatch filterMatch = match.get();
            plugin.getMessageService().send(sender, "check-hit", Map.of(
                    "type", filterMatch.type().name(),
                    "rule", filterMatch.rule(),
                    "text", filterMatch.matchedText()
            ));
        } else {
            plugin.getMessageService().send(sender, "check-clear");
        }
    }

    private void doHistory(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageService().send(sender, "usage-history");
            return;
        }

        String playerName = args[1];
        // At most 20 entries are requested, and each one arrives as a ready-made line of text; the
        // reply is sent on the main thread, as in doStats.
        plugin.getDatabaseManager().history(playerName, 20).thenAccept(entries -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(plugin.getMessageService().parse("<gold>Offense history for " + playerName + "</gold>"));
                if (entries.isEmpty()) {
                    sender.sendMessage(plugin.getMessageService().parse("<gray>No entries found.</gray>"));
                } else {
                    for (String entry : entries) {
                        sender.sendMessage(plugin.getMessageService().parse("<gray>- " + entry + "</gray>"));
                    }
                }
            });
        });
    }

    private void doPardon(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageService().send(sender, "usage-pardon");
            return;
        }

        // The name is resolved to an OfflinePlayer. An online player is pardoned through the
        // Player overload, and anyone else by UUID.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (target.isOnline()) {
            Player online = target.getPlayer();
            if (online != null) {
                plugin.getPunishmentService().pardon(online);
            }
        } else {
            plugin.getPunishmentService().pardon(target.getUniqueId());
        }

        // The confirmation echoes the name exactly as typed, not a resolved player name.
        plugin.getMessageService().send(sender, "pardoned", Map.of("player", args[1]));
    }

    private void doUnmute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageService().send(sender, "usage-unmute");
            return;
        }

        // Mirrors doPardon: Player overload when online, UUID otherwise, then a confirmation
        // echoing the typed name.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (target.isOnline()) {
            Player online = target.getPlayer();
            if (online != null) {
                plugin.getPunishmentService().clearMute(online);
            }
        } else {
            plugin.getPunishmentService().clearMute(target.getUniqueId());
        }

        plugin.getMessageService().send(sender, "unmuted", Map.of("player", args[1]));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Senders without the admin permission get no suggestions, so the subcommands stay hidden
        // from them.
        if (!sender.hasPermission("christianfilter.admin")) {
            return List.of();
        }

        if (args.length == 1) {
            // Case-insensitive prefix match: "ST" suggests "stats", and an empty first argument
            // suggests all nine subcommands.
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Player names are suggested only for the second argument of these four subcommands. Only
        // online players are listed, although pardon and unmute also accept offline names.
        if (args.length == 2 && List.of("history", "pardon", "stats", "unmute").contains(args[0].toLowerCase())) {
            List<String> players = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                players.add(online.getName());
            }
            return players.stream().filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }

        return List.of();
    }
}
