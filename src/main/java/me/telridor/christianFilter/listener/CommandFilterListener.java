/*
 * When the filter-commands setting is on (it defaults to off), cancels a command whose arguments
 * match a filter rule, then records the violation and tells the player "command-blocked". The
 * command name itself is never filtered.
 */
package me.telridor.christianFilter.listener;

import java.util.Optional;

import me.telridor.christianFilter.ChristianFilter;
import me.telridor.christianFilter.filter.FilterMatch;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandFilterListener implements Listener {

    private final ChristianFilter plugin;

    public CommandFilterListener(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("settings.filter-commands", false)) return;

        Player player = event.getPlayer();
        if (player.hasPermission("christianfilter.bypass.all")) return;

        // For "/msg Bob hi" the split gives "/msg" and "Bob hi"; a command with no arguments
        // yields one part and is ignored.
        String[] split = event.getMessage().split(" ", 2);
        if (split.length < 2) return;
        String args = split[1];
        Optional<FilterMatch> match = plugin.getFilterEngine().findMatch(
                args,
                !player.hasPermission("christianfilter.bypass.words"),
                !player.hasPermission("christianfilter.bypass.regex"),
                !player.hasPermission("christianfilter.bypass.links")
        );
        if (match.isEmpty()) return;

        event.setCancelled(true);
        // The violation records the whole command line, while only its arguments were checked.
        plugin.getPunishmentService().applyViolation(player, event.getMessage(), match.get());
        plugin.getMessageService().send(player, "command-blocked");
    }
}
