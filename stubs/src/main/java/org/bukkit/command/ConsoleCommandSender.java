// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
