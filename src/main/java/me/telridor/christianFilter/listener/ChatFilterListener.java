/*
 * Cancels chat messages from muted players, or whose plain text matches a filter rule, in which
 * case the violation is recorded and the sender told "message-blocked". Players with bypass.all
 * skip both checks, and each other bypass permission turns off one category of filter rule.
 */
package me.telridor.christianFilter.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;

import me.telridor.christianFilter.ChristianFilter;
import me.telridor.christianFilter.filter.FilterMatch;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatFilterListener implements Listener {

    private final ChristianFilter plugin;

    public ChatFilterListener(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("christianfilter.bypass.all")) return;

        // Muted players are stopped before any filtering, so their messages are neither checked
        // nor counted as violations.
        if (plugin.getPunishmentService().isMuted(player)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getPunishmentService().muteMessage(player));
            return;
        }

        boolean checkWords = !player.hasPermission("christianfilter.bypass.words");
        boolean checkRegex = !player.hasPermission("christianfilter.bypass.regex");
        boolean checkLinks = !player.hasPermission("christianfilter.bypass.links");

        // Serializing to plain text drops formatting, so styled text is filtered as its visible
        // characters.
        String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        Optional<FilterMatch> match = plugin.getFilterEngine().findMatch(plainMessage, checkWords, checkRegex, checkLinks);
        if (match.isEmpty()) return;

        // Cancelling first keeps the message from being delivered whatever the violation handling
        // does.
        event.setCancelled(true);
        plugin.getPunishmentService().applyViolation(player, plainMessage, match.get());
        plugin.getMessageService().send(player, "message-blocked");
    }
}
