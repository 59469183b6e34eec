// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean isOp();

    boolean hasPermission(String name);
}
