/*
 * Stores per-player offense counters, a log of individual filter hits and mute expiry times in a
 * SQLite file inside the plugin's data folder, and runs count queries over that log. initialize
 * must run first: it sets the JDBC URL and creates the three tables, waiting for each CREATE to
 * finish. Every data method then submits its work to one shared single-threaded executor, so
 * database work runs off the caller's thread in submission order. Each task opens and closes its
 * own connection. SQL errors are logged as warnings, and methods that return a value fall back to
 * 0, null or an empty list instead of failing the future.
 */
package me.telridor.christianFilter.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.telridor.christianFilter.ChristianFilter;

public class DatabaseManager {
    private final ChristianFilter plugin;
    /**
     * With one worker thread, tasks never overlap, so the read-then-write in incrementOffense
     * cannot interleave with another call made through this manager.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ChristianFilter-DB"));
    /**
     * Assigned only in initialize, which is why initialize has to run before any query or update.
     */
    private String jdbcUrl;

    public DatabaseManager(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // The file lives in the plugin's data folder; SQLite creates it on the first connection if
        // it does not exist yet.
        File dbFile = new File(plugin.getDataFolder(), "christianfilter.db");
        jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        // runUpdate blocks until each statement has run, so all tables exist once initialize
        // returns. IF NOT EXISTS makes repeated startups harmless, and a table that already exists
        // keeps its current columns.
        runUpdate("""
                CREATE TABLE IF NOT EXISTS offenses (
                  uuid TEXT PRIMARY KEY,
                  player_name TEXT NOT NULL,
                  offense_count INTEGER NOT NULL,
                  last_offense_epoch INTEGER NOT NULL
                )
                """);
        // The hits table grows by one row per recordHit and feeds every statistics and history
        // query below.
        runUpdate("""
                CREATE TABLE IF NOT EXISTS hits (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  uuid TEXT NOT NULL,
                  player_name TEXT NOT NULL,
                  rule TEXT NOT NULL,
                  rule_type TEXT NOT NULL,
                  message TEXT NOT NULL,
                  created_at_epoch INTEGER NOT NULL
                )
                """);
        runUpdate("""
                CREATE TABLE IF NOT EXISTS mutes (
                  uuid TEXT PRIMARY KEY,
                  expires_at_epoch INTEGER NOT NULL
                )
                """);
    }

    /**
     * Returns the stored count as is, without applying any reset window. For example, a count of 3
     * whose last offense was 40 days ago still reads as 3 here, while incrementOffense with
     * resetDays 30 would restart it at 1. Yields 0 for a player with no row.
     */
    public CompletableFuture<Integer> getOffenseCount(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement(
                         "SELECT offense_count FROM offenses WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("offense_count");
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to query offense count: " + ex.getMessage());
            }
            return 0;
        }, executor);
    }

    /**
     * Reads the current row and writes the new count on one connection, then commits both steps
     * together. The returned future carries the count the caller should act on.
     */
    public CompletableFuture<Integer> incrementOffense(UUID uuid, String playerName, int resetDays) {
        return CompletableFuture.supplyAsync(() -> {
            long now = Instant.now().getEpochSecond();
            // Cutoff in epoch seconds. With resetDays 0 the cutoff is the current second, so
            // almost any earlier offense restarts the count at 1.
            long resetWindow = Instant.now().minus(resetDays, ChronoUnit.DAYS).getEpochSecond();
            // Stays 1 when the player has no row yet, so a first offense is recorded as 1.
            int newCount = 1;
            try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
                // Turning autocommit off groups the select and the upsert into a single
                // transaction that is completed by commit below.
                connection.setAutoCommit(false);
                try (PreparedStatement select = connection.prepareStatement(
                        "SELECT offense_count, last_offense_epoch FROM offenses WHERE uuid = ?")) {
                    select.setString(1, uuid.toString());
                    try (ResultSet rs = select.executeQuery()) {
                        if (rs.next()) {
                            int count = rs.getInt("offense_count");
                            long lastEpoch = rs.getLong("last_offense_epoch");
                            // Count starts over once the last offense is older than the reset window
                            newCount = lastEpoch < resetWindow ? 1 : count + 1;
                        }
                    }
                }
                // Inserts the first row for a UUID or overwrites all three columns of the existing
                // one, so player_name always holds the name from the most recent offense.
                try (PreparedStatement upsert = connection.prepareStatement("""
                        INSERT INTO offenses(uuid, player_name, offense_count, last_offense_epoch)
                        VALUES (?, ?, ?, ?)
                        ON CONFLICT(uuid) DO UPDATE SET
                          player_name = excluded.player_name,
                          offense_count = excluded.offense_count,
                          last_offense_epoch = excluded.last_offense_epoch
                        """)) {
                    upsert.setString(1, uuid.toString());
                    upsert.setString(2, playerName);
                    upsert.setInt(3, newCount);
                    upsert.setLong(4, now);
                    upsert.executeUpdate();
                }
                connection.commit();
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to increment offense: " + ex.getMessage());
            }
            return newCount;
        }, executor);
    }

    /**
     * Appends one hit timestamped with the current epoch second. Rows are never updated or deleted
     * by this class, not even by resetOffenses.
     */
    public CompletableFuture<Void> recordHit(UUID uuid, String playerName, String rule, String ruleType, String message) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement("""
                         INSERT INTO hits(uuid, player_name, rule, rule_type, message, created_at_epoch)
                         VALUES (?, ?, ?, ?, ?, ?)
                         """)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, playerName);
                ps.setString(3, rule);
                ps.setString(4, ruleType);
                ps.setString(5, message);
                ps.setLong(6, Instant.now().getEpochSecond());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to insert hit: " + ex.getMessage());
            }
        }, executor);
    }

    /**
     * Stores only whole epoch seconds, so any fraction of a second in expiresAt is dropped. A
     * second call for the same UUID replaces the earlier expiry.
     */
    public CompletableFuture<Void> setMute(UUID uuid, Instant expiresAt) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement("""
                         INSERT INTO mutes(uuid, expires_at_epoch)
                         VALUES (?, ?)
                         ON CONFLICT(uuid) DO UPDATE SET expires_at_epoch = excluded.expires_at_epoch
                         """)) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, expiresAt.getEpochSecond());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to save mute: " + ex.getMessage());
            }
        }, executor);
    }

    /**
     * Does not compare the expiry with the current time, so a mute that has already expired still
     * returns its past instant until clearMute deletes the row.
     */
    public CompletableFuture<Instant> getMuteExpiry(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT expires_at_epoch FROM mutes WHERE uuid = ?")) {
                    ps.setString(1, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            return Instant.ofEpochSecond(rs.getLong("expires_at_epoch"));
                        }
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to get mute: " + ex.getMessage());
            }
            // Null means no stored mute, or a failed query.
            return null;
        }, executor);
    }

    /**
     * Deleting a UUID that has no row affects nothing and logs nothing.
     */
    public CompletableFuture<Void> clearMute(UUID uuid) {
        return CompletableFuture.runAsync(() -> runPreparedUpdate(
                "DELETE FROM mutes WHERE uuid = ?", ps -> ps.setString(1, uuid.toString())), executor);
    }

    /**
     * Removes the counter row, so getOffenseCount then yields 0 and the next incrementOffense
     * starts again at 1.
     */
    public CompletableFuture<Void> resetOffenses(UUID uuid) {
        return CompletableFuture.runAsync(() -> runPreparedUpdate(
                "DELETE FROM offenses WHERE uuid = ?", ps -> ps.setString(1, uuid.toString())), executor);
    }

    /**
     * Groups hits by rule text and returns the most frequent first; the order of rules with equal
     * counts is left to SQLite.
     */
    public CompletableFuture<List<StatEntry>> topRules(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<StatEntry> entries = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement("""
                         SELECT rule, COUNT(*) AS count
                         FROM hits
                         GROUP BY rule
                         ORDER BY count DESC
                         LIMIT ?
                         """)) {
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new StatEntry(rs.getString("rule"), rs.getInt("count")));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to query top rules: " + ex.getMessage());
            }
            return entries;
        }, executor);
    }

    /**
     * Groups by the stored player_name rather than UUID, so one player who changed names shows up
     * as separate entries.
     */
    public CompletableFuture<List<StatEntry>> topPlayers(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<StatEntry> entries = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement("""
                         SELECT player_name, COUNT(*) AS count
                         FROM hits
                         GROUP BY player_name
                         ORDER BY count DESC
                         LIMIT ?
                         """)) {
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new StatEntry(rs.getString("player_name"), rs.getInt("count")));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to query top players: " + ex.getMessage());
            }
            return entries;
        }, executor);
    }

    /**
     * Matches player_name exactly as stored in hits, so the caller must pass the same name string
     * that recordHit received.
     */
    public CompletableFuture<List<StatEntry>> topRulesForPlayer(String playerName, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<StatEntry> entries = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement("""
                         SELECT rule, COUNT(*) AS count
                         FROM hits
                         WHERE player_name = ?
                         GROUP BY rule
                         ORDER BY count DESC
                         LIMIT ?
                         """)) {
                ps.setString(1, playerName);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new StatEntry(rs.getString("rule"), rs.getInt("count")));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to query top rules for player: " + ex.getMessage());
            }
            return entries;
        }, executor);
    }

    /**
     * COUNT(*) always produces one row, so an unknown name yields 0 from the query itself; the
     * trailing 0 covers a failed query.
     */
    public CompletableFuture<Integer> totalForPlayer(String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement(
                         "SELECT COUNT(*) AS count FROM hits WHERE player_name = ?")) {
                ps.setString(1, playerName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("count");
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to query player total: " + ex.getMessage());
            }
            return 0;
        }, executor);
    }

    /**
     * Windows are rolling: "today" means the last 24 hours counted from now, not the calendar day.
     * The three countSince calls run one after another on the executor thread, each on its own
     * connection.
     */
    public CompletableFuture<Totals> totals() {
        return CompletableFuture.supplyAsync(() -> {
            long now = Instant.now().getEpochSecond();
            long dayAgo = Instant.now().minus(1, ChronoUnit.DAYS).getEpochSecond();
            long weekAgo = Instant.now().minus(7, ChronoUnit.DAYS).getEpochSecond();
            int today = countSince(dayAgo);
            int week = countSince(weekAgo);
            // Epoch 0 as the lower bound counts every hit whose timestamp is not negative. For
            // example, with 5 hits in the last day and 12 in the last week, the result reads today
            // 5, week 12 and all at least 12.
            int all = countSince(0);
            return new Totals(today, week, all, now);
        }, executor);
    }

    /**
     * Returns the newest hits first, formatted as "[<epoch>] <rule_type> -> <rule> | <message>"
     * with the raw epoch-second timestamp left unformatted.
     */
    public CompletableFuture<List<String>> history(String playerName, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> entries = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 PreparedStatement ps = connection.prepareStatement("""
                         SELECT rule, rule_type, message, created_at_epoch
                         FROM hits
                         WHERE player_name = ?
                         ORDER BY created_at_epoch DESC
                         LIMIT ?
                         """)) {
                ps.setString(1, playerName);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add("[" + rs.getLong("created_at_epoch") + "] "
                                + rs.getString("rule_type") + " -> "
                                + rs.getString("rule") + " | "
                                + rs.getString("message"));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Failed to get history: " + ex.getMessage());
            }
            return entries;
        }, executor);
    }

    /**
     * Runs synchronously on the calling thread. It is only called from inside the totals task,
     * which is already running on the executor. Yields 0 on error.
     */
    private int countSince(long sinceEpoch) {
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) AS count FROM hits WHERE created_at_epoch >= ?")) {
                ps.setLong(1, sinceEpoch);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("count");
                    }
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().warning("Failed to compute totals: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Submits the statement to the executor and joins it, so the caller waits. Errors are logged
     * rather than thrown, so initialize still goes on to the next table.
     */
    private void runUpdate(String sql) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl);
                 Statement statement = connection.createStatement()) {
                statement.execute(sql);
            } catch (SQLException ex) {
                plugin.getLogger().warning("DB init error: " + ex.getMessage());
            }
        }, executor).join();
    }

    /**
     * Runs synchronously; clearMute and resetOffenses call it from inside their executor tasks. A
     * SQLException thrown by the binder while it sets parameters is caught and logged like one
     * from the update itself.
     */
    private void runPreparedUpdate(String sql, SqlConsumer<PreparedStatement> binder) {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement ps = connection.prepareStatement(sql)) {
            binder.accept(ps);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().warning("DB update error: " + ex.getMessage());
        }
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones. Any later call to a data
     * method is rejected by the executor when it tries to submit its work.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Needed because the standard Consumer interface cannot throw the checked SQLException that
     * parameter binding declares.
     */
    @FunctionalInterface
    private interface SqlConsumer<T> {
        void accept(T statement) throws SQLException;
    }

    /**
     * key holds a rule or a player name, depending on which query built the entry.
     */
    public record StatEntry(String key, int count) {
    }

    /**
     * generatedAtEpoch is the epoch second read when the totals task started, before its three
     * counts ran.
     */
    public record Totals(int today, int week, int allTime, long generatedAtEpoch) {
    }
}
