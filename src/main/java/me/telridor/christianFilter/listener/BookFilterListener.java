/*
 * Cancels a book edit when the plain text of all new pages matches a filter rule, then records the
 * violation and tells the writer "book-blocked". Each bypass permission turns off one category of
 * check, and bypass.all skips filtering entirely.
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
import org.bukkit.event.player.PlayerEditBookEvent;

public class BookFilterListener implements Listener {

    private final ChristianFilter plugin;

    public BookFilterListener(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority with ignoreCancelled runs after lower-priority listeners and skips edits
     * they have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("christianfilter.bypass.all")) return;

        StringBuilder fullBook = new StringBuilder();
        // Pages are joined with a space so the last word of one page and the first of the next are
        // not read as one word.
        event.getNewBookMeta().pages().forEach(page -> fullBook.append(PlainTextComponentSerializer.plainText().serialize(page)).append(' '));

        Optional<FilterMatch> match = plugin.getFilterEngine().findMatch(
                fullBook.toString(),
                !player.hasPermission("christianfilter.bypass.words"),
                !player.hasPermission("christianfilter.bypass.regex"),
                !player.hasPermission("christianfilter.bypass.links")
        );
        if (match.isEmpty()) return;

        // The edit is cancelled before the violation is applied, so a match always leaves the book
        // unchanged.
        event.setCancelled(true);
        plugin.getPunishmentService().applyViolation(player, fullBook.toString(), match.get());
        plugin.getMessageService().send(player, "book-blocked");
    }
}
