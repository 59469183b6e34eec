package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import me.telridor.standin.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in from the test class path into the stand-in server, in a fresh folder for each test. */
abstract class StandInTest {
    @TempDir
    Path folder;
    StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        // Autoflush makes printed text readable at once.
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
        server.enablePlugins();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    /** Types the lines at the console and returns what they printed before they returned. */
    String run(String... lines) throws Exception {
        // Only the output of these lines is returned: everything after the mark.
        int mark = output().length();
        for (String line : lines) {
            server.handle(line);
        }
        return output().substring(mark);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    int count(String text) {
        // Quote takes the text literally, and limit -1 keeps trailing empty parts, so a match at
        // the very end is counted. Splitting "a x b x" on "x" gives 3 parts, so 2 matches.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Waits, at most ten seconds, until the text has been printed the given number of times. */
    void await(String text, int times) throws Exception {
        // 200 tries of 50 ms each give the ten seconds.
        for (int i = 0; i < 200 && count(text) < times; i++) {
            Thread.sleep(50);
        }
        assertTrue(count(text) >= times, () -> "expected " + times + "x \"" + text + "\" in:\n" + output());
        server.enablePlugins(); // lets the main thread finish the task that printed it
    }

    void await(String text) throws Exception {
        await(text, 1);
    }

    Path dataFile(String name) {
        return folder.resolve("plugins/ChristianFilter").resolve(name);
    }

    /** Edits config.yml as an admin would, then runs /cf reload. */
    void editConfig(String from, String to) throws Exception {
        Path config = dataFile("config.yml");
        // Every occurrence is replaced. If the text is not found, the file stays as it was and the
        // reload still runs.
        Files.writeString(config, Files.readString(config).replace(from, to));
        run("cf reload");
    }

    /** Runs SQL on the plug-in's database; a query gives its first value. */
    long sql(String statement) throws Exception {
        // Each call opens its own connection to the plug-in's database file.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("christianfilter.db"));
             Statement st = connection.createStatement()) {
            if (!st.execute(statement)) {
                // Statements that are not queries return their update count.
                return st.getUpdateCount();
            }
            try (ResultSet rs = st.getResultSet()) {
                // A query with no rows gives -1.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }
}
