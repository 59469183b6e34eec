/*
 * When the filter-signs setting is on (it defaults to on), cancels a sign edit whose lines, joined
 * as plain text, match a filter rule, then records the violation and tells the player
 * "sign-blocked".
 */
package me.telridor.christianFilter.listener;

import java.util.Optional;

import me.telridor.christianFilter.ChristianFilter;
import me.telridor.christianFilter.filter.FilterMatch;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

public class SignFilterListener implements Listener {

    private final ChristianFilter plugin;

    public SignFilterListener(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (!plugin.getConfig().getBoolean("settings.filter-signs", true)) return;

        Player player = event.getPlayer();
        if (player.hasPermission("christianfilter.bypass.all")) return;

        // Lines are joined with spaces, so words on separate lines are not merged, but a word
        // split across two lines is not caught by whole-word rules.
        String text = String.join(" ", event.lines().stream().map(component -> PlainTextComponentSerializer.plainText().serialize(component)).toList());
        Optional<FilterMatch> match = plugin.getFilterEngine().findMatch(
                text,
                !player.hasPermission("christianfilter.bypass.words"),
                !player.hasPermission("christianfilter.bypass.regex"),
                !player.hasPermission("christianfilter.bypass.links")
        );
        if (match.isEmpty()) return;

        // Cancelling the event leaves the sign text unchanged when a rule matches.
        event.setCancelled(true);
        plugin.getPunishmentService().applyViolation(player, text, match.get());
        plugin.getMessageService().send(player, "sign-blocked");
    }
}
