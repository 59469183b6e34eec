/*
 * Appends timestamped lines to filter.log in the plugin data folder's logs directory, and moves
 * the earlier day's content to a dated file once the calendar date changes. The constructor
 * creates the directory and the active file. Each log() call runs rotateIfNeeded before it
 * appends. currentDate is the shared state that records which day the active file belongs to. I/O
 * failures are reported as plugin warnings and are not thrown to callers.
 */
package me.telridor.christianFilter.logging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import me.telridor.christianFilter.ChristianFilter;

public class FilterFileLogger {
    /**
     * Prefixes each entry as "[yyyy-MM-dd HH:mm:ss] " in local time.
     */
    private static final DateTimeFormatter LINE_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ChristianFilter plugin;
    private final Path logsDirectory;
    private final Path activeLogFile;
    /**
     * Set to the date at construction and advanced only by rotateIfNeeded, so content already in
     * filter.log at startup is treated as belonging to that date.
     */
    private LocalDate currentDate;

    public FilterFileLogger(ChristianFilter plugin) {
        this.plugin = plugin;
        this.logsDirectory = plugin.getDataFolder().toPath().resolve("logs");
        this.activeLogFile = logsDirectory.resolve("filter.log");
        this.currentDate = LocalDate.now();

        // A failure here only warns; log() opens with CREATE, so a later write can still create
        // the file if the directory exists.
        try {
            Files.createDirectories(logsDirectory);
            if (!Files.exists(activeLogFile)) {
                Files.createFile(activeLogFile);
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to create log file: " + ex.getMessage());
        }
    }

    /**
     * Synchronized so that a rotation and an append from different threads cannot interleave, and
     * two callers cannot both try to move the file on the same date change.
     */
    public synchronized void log(String line) {
        try {
            rotateIfNeeded();
            String withTs = "[" + LocalDateTime.now().format(LINE_TS) + "] " + line + System.lineSeparator();
            Files.writeString(
                    activeLogFile,
                    withTs,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to write filter.log: " + ex.getMessage());
        }
    }

    private void rotateIfNeeded() throws IOException {
        LocalDate now = LocalDate.now();
        if (now.equals(currentDate)) {
            return;
        }

        // The name comes from the day being closed, currentDate, not today. Files.move is called
        // without options, so it throws if that dated file already exists, and log() then warns
        // and drops the line.
        Path rotated = logsDirectory.resolve("filter-" + currentDate + ".log");
        if (Files.exists(activeLogFile) && Files.size(activeLogFile) > 0L) {
            Files.move(activeLogFile, rotated);
        }
        // An empty log is left in place instead of being moved
        if (!Files.exists(activeLogFile)) {
            Files.createFile(activeLogFile);
        }
        // Advanced only after the move and create succeed, so a rotation that threw is attempted
        // again on the next call.
        currentDate = now;
    }

    public void shutdown() {
        // No resource is held open.
    }
}
