// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.event;

public interface Listener {
}
