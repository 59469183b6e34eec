/*
 * Sends configured chat messages: a key is looked up in the config's messages section, its {name}
 * placeholders are filled in, and the text is parsed as MiniMessage markup. reload re-reads the
 * section, and the volatile field makes the new one visible to sending threads.
 */
package me.telridor.christianFilter.messaging;

import java.util.Map;

import me.telridor.christianFilter.ChristianFilter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public class MessageService {
    private final ChristianFilter plugin;
    private volatile ConfigurationSection messages;

    public MessageService(ChristianFilter plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        messages = plugin.getConfig().getConfigurationSection("messages");
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // A missing section or key sends the key itself as the text.
        String text = messages == null ? key : messages.getString(key, key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        sender.sendMessage(parse(text));
    }

    public Component parse(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }
}
