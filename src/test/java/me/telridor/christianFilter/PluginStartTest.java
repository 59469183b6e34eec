/*
 * Checks what enabling the plug-in sets up: four listeners, the christianfilter command and its cf
 * alias, config.yml, the filter log, the three database tables and the bStats config. It then
 * checks that stopping the server logs the disable line.
 */
package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PluginStartTest extends StandInTest {

    @Test
    void enableRegistersListenersCommandMetricsAndDataFiles() throws Exception {
        assertTrue(output().contains("[ChristianFilter] ChristianFilter enabled."));
        // Listeners are compared by simple class name, so renaming a listener class breaks this
        // check.
        assertEquals(Set.of("ChatFilterListener", "SignFilterListener", "BookFilterListener", "CommandFilterListener"),
                server.getRegisteredListeners().stream().map(l -> l.getClass().getSimpleName()).collect(Collectors.toSet()));
        assertTrue(run("christianfilter info").contains("by telridor"));
        assertTrue(run("cf info").contains("by telridor"));

        assertTrue(Files.isRegularFile(dataFile("config.yml")));
        assertTrue(Files.isRegularFile(dataFile("logs/filter.log")));
        // sqlite_master lists the database's tables, so 3 means all three exist.
        assertEquals(3, sql("SELECT COUNT(*) FROM sqlite_master WHERE name IN ('offenses', 'hits', 'mutes')"));
        // bStats' Metrics has read and completed its config; sending stays off.
        String metricsConfig = Files.readString(folder.resolve("plugins/bStats/config.yml"));
        assertTrue(metricsConfig.contains("serverUuid") && metricsConfig.contains("enabled: false"));

        server.stop();
        // endsWith requires the disable line to be the last output.
        assertTrue(output().endsWith("[ChristianFilter] ChristianFilter disabled." + System.lineSeparator()));
    }
}
