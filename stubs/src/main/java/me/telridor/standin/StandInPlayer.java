// Stand-in for a player on a Paper server (no registry reachable here serves one).
package me.telridor.standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A player known to the server, online or not; its persistent data stays across visits. */
final class StandInPlayer implements Player, PersistentDataContainer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> persistentData = new ConcurrentHashMap<>();
    private volatile boolean online;
    private volatile boolean op;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The UUID that an offline-mode server gives a name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void grant(String node) {
        permissions.add(node);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void kick(Component message) {
        online = false;
        server.print(name + " was kicked: " + StandInServer.plain(message));
    }

    @Override
    public boolean isDead() {
        // Fixed at false here; Bukkit reports true while the player is dead.
        return false;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and the value kept as given under the key's text form; Bukkit
        // converts it through the type to a primitive before storing.
        persistentData.put(key.toString(), value);
    }
}
