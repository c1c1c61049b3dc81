package org.braretec.worldManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Console;
import standin.StandinServer;

/** Boots the stand-in server in a folder with WorldManager loaded from plugin.yml on the test classpath. */
final class TestServer implements AutoCloseable {
    final File dir;
    final StandinServer server;
    final Console console;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private TestServer(File dir) throws Exception {
        this.dir = dir;
        // Autoflush is on so output() sees every line as soon as it is printed, including lines
        // from async work.
        this.server = new StandinServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.loadPlugin(TestServer.class.getClassLoader());
        server.start();
        this.console = new Console(server);
        // One tick after start lets anything the enable step scheduled for the first tick run
        // before a test sends its first command.
        server.tick();
    }

    static TestServer start(File dir) throws Exception {
        return new TestServer(dir);
    }

    /** Starts with a config.yml that holds only the given YAML (the plug-in merges in the rest). */
    static TestServer start(File dir, String configYaml) throws Exception {
        File cfg = new File(dir, "plugins/WorldManager/config.yml");
        // Files.writeString does not create parent folders, and this runs before the server has
        // made the plug-in folder.
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), configYaml);
        return new TestServer(dir);
    }

    WorldManager plugin() {
        return (WorldManager) server.getPlugin("WorldManager");
    }

    /** A console line: a command or a verb of the stand-in console. */
    TestServer run(String line) {
        console.handle(line);
        return this;
    }

    TestServer ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
        return this;
    }

    /** Ticks (giving async work time) until the condition holds. */
    TestServer await(BooleanSupplier condition) throws InterruptedException {
        // At most 5000 rounds of one tick plus a 2 ms sleep, so the wait is at least about 10 s
        // before it gives up.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(2);
        }
        // The condition is checked once more after the loop so that a success on the last round is
        // not reported as a failure.
        if (!condition.getAsBoolean()) throw new AssertionError("Condition not reached; output:\n" + output());
        return this;
    }

    TestServer awaitOutput(String text) throws InterruptedException {
        return await(() -> output().contains(text));
    }

    List<String> told(String player) {
        return console.messagesOf(player);
    }

    String lastTold(String player) {
        List<String> m = told(player);
        // An empty string, not an exception, when the player was told nothing, so assertEquals
        // shows a readable mismatch.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    String file(String path) throws IOException {
        return Files.readString(new File(dir, path).toPath());
    }

    @Override
    public void close() {
        server.stop();
    }
}
