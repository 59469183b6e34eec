// Stand-in for the Paper API (no registry reachable here serves paper-api).
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface BookMeta {
    List<Component> pages();
}
