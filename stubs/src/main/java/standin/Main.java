// Stand-in host (stubs/, not Paper): starts the stand-in server with plug-in jars and reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar <server-folder> [plugin.jar ...]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        StandinServer server = new StandinServer(new File(args[0]), System.out);
        // A jar sees the classes of the jars before it (the plug-ins it depends on); resources come from its own jar only
        ClassLoader parent = Main.class.getClassLoader();
        for (int i = 1; i < args.length; i++) {
            URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[i]).toURI().toURL()}, parent) {
                @Override public URL getResource(String name) { return findResource(name); }
            };
            server.loadPlugin(loader);
            parent = loader;
        }
        server.start();
        System.out.println("Stand-in server ready (not Paper). Type commands or verbs; 'stop' to end.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        long resumeAt = 1; // input is read once the first tick has run
        while (!console.isStopped()) {
            long start = System.nanoTime();
            // One line a tick, so that what a line schedules for the next tick has run before the next line
            String line = server.getScheduler().getCurrentTick() >= resumeAt ? lines.poll() : null;
            if (line != null) {
                if (!line.isBlank()) System.out.println("> " + line);
                console.handle(line);
                resumeAt = server.getScheduler().getCurrentTick() + console.takeWaitTicks();
            }
            server.tick();
            long sleep = 50_000_000 - (System.nanoTime() - start);
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
        }
        server.stop();
        System.out.println("Stand-in server stopped.");
        System.exit(0);
    }
}
