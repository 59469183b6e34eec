// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Abstract in this stub; in Bukkit tabComplete has a body completing player names.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
