// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends OfflinePlayer, CommandSender {
    void kick(Component message);

    boolean isDead();

    PersistentDataContainer getPersistentDataContainer();
}
