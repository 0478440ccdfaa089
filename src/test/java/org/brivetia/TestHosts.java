/*
 * Starts the outside processes the integration tests run against and provides helpers for them: an
 * ngircd server and the OpenAI stub script, each on a loopback port, plus IrcUser, a raw socket
 * client whose background thread queues incoming lines for await and sees. waitFor is the shared
 * polling loop with a 20-second limit. startProgram and bot write the JSON configs that point the
 * program at these hosts; startProgram needs the stub's port and bot needs ngircd's port, so both
 * must already be running.
 */
package org.brivetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test hosts on free loopback ports: ngircd, the OpenAI stand-in, and a raw IRC user. */
final class TestHosts {
    private TestHosts() {
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns the number
     * for another process to listen on.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls the condition every 50 ms and fails the test with an AssertionError naming what was
     * awaited if it is still false after 20 seconds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** A real ngircd with an operator block (admin / secret). */
    static final class Ngircd implements AutoCloseable {
        final int port;
        private final Process process;

        Ngircd(Path folder) throws IOException, InterruptedException {
            port = freePort();
            Path config = folder.resolve("ngircd.conf");
            // The server listens only on loopback at the free port, PAM, ident and DNS lookups are
            // off, operators may use MODE, and an operator block is defined.
            Files.writeString(config, String.join("\n", "[Global]", "Name = irc.test", "Info = test",
                    "Listen = 127.0.0.1", "Ports = " + port, "PidFile = " + folder.resolve("ngircd.pid"),
                    "MotdPhrase = test", "[Limits]", "MaxNickLength = 30", "[Options]", "PAM = no", "Ident = no",
                    "DNS = no", "OperCanUseMode = yes", "[Operator]", "Name = admin", "Password = secret", ""));
            // Prefers /usr/sbin/ngircd when it is executable and otherwise looks ngircd up on
            // PATH.
            String binary = Files.isExecutable(Path.of("/usr/sbin/ngircd")) ? "/usr/sbin/ngircd" : "ngircd";
            // -n keeps ngircd in the foreground, so this Process is the server itself and destroy
            // stops it; its combined output goes to ngircd.log.
            process = new ProcessBuilder(binary, "-n", "-f", config.toString())
                    .redirectErrorStream(true).redirectOutput(folder.resolve("ngircd.log").toFile()).start();
            // The server counts as ready once a TCP connection is accepted; each refused attempt
            // is retried by waitFor.
            waitFor("ngircd", () -> {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** The OpenAI stand-in from stubs/, with key test-key; requests holds what it printed. */
    static final class Stub implements AutoCloseable {
        final int port;
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final Process process;

        Stub(String... extra) throws IOException {
            // Port 0 lets the script choose its own port, which it reports on its first output
            // line; extra arguments are appended after the fixed ones.
            List<String> command = new java.util.ArrayList<>(List.of("python3", "stubs/openai_stub.py", "--port", "0", "--key", "test-key"));
            command.addAll(List.of(extra));
            // stderr is merged into stdout, so an early error shows up as the first line in the
            // startup failure message.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = output.readLine();
            if (first == null || !first.startsWith("listening on")) throw new IOException("Stand-in did not start: " + first);
            // The port is the text after the last colon; for example, a first line ending in
            // ":5123" gives 5123.
            port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
            // Every later output line is kept in requests; the thread is a daemon so it does not
            // keep the JVM alive, and it ends when the process closes its output.
            Thread reader = new Thread(() -> output.lines().forEach(requests::add));
            reader.setDaemon(true);
            reader.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + port + path;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** A person on IRC, speaking raw protocol lines. */
    static final class IrcUser implements AutoCloseable {
        final String nick;
        private final Socket socket;
        private final OutputStream out;
        /**
         * Filled by the reader thread and drained by await and sees; lines they skip are gone for
         * later calls.
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        IrcUser(int port, String nick) throws IOException, InterruptedException {
            this.nick = nick;
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        // Answers each PING with PONG and the same argument so the server keeps
                        // the connection; PING lines never reach the queue.
                        if (line.startsWith("PING")) send("PONG" + line.substring(4));
                        else lines.add(line);
                    }
                } catch (IOException ignored) {
                    // The socket closed.
                }
            });
            reader.setDaemon(true);
            reader.start();
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick);
            // Blocks until the 001 welcome reply, so a constructed user is registered and can join
            // at once.
            await(" 001 ");
        }

        /**
         * Synchronized because the reader thread also sends PONG replies; without the lock, two
         * lines could interleave on the socket.
         */
        synchronized void send(String line) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** The next line containing text; earlier lines are dropped. */
        String await(String text) throws InterruptedException {
            // The deadline is fixed at the start; each poll waits only the remaining time, at
            // least 1 ms.
            long end = System.currentTimeMillis() + 20_000;
            for (String line; (line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                if (line.contains(text)) return line;
            }
            throw new AssertionError(nick + " timed out waiting for " + text);
        }

        /** True when a line containing text arrives within the given milliseconds. */
        boolean sees(String text, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            // Works like await but returns false at the deadline instead of failing; it also
            // consumes every line it reads, matching or not.
            for (String line; (line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                if (line.contains(text)) return true;
            }
            return false;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** Writes a master config for one bot and starts the program headless on it. */
    static IRCGPTBotMain startProgram(Path folder, Stub stub, JSONObject bots) throws IOException {
        // logPath is the logs folder beside the config folder, where the tests read channel logs,
        // tools.log and usage.json.
        JSONObject master = new JSONObject().put("openAiKey", "test-key").put("logPath", folder.resolve("logs").toString())
                .put("bots", bots);
        // Pointing responsesApiUrl at the stub sends the bot's model calls to the local script.
        if (stub != null) master.put("responsesApiUrl", stub.url("/v1/responses"));
        Files.createDirectories(folder.resolve("config"));
        JsonFiles.write(folder.resolve("config/irc-gpt-bot.json"), master);
        // The config folder must already hold irc-gpt-bot.json when start reads it.
        return IRCGPTBotMain.start(folder.resolve("config"), true);
    }

    /** A bot's options for the given ngircd, joining #test. */
    static JSONObject bot(Ngircd irc, String nickname) {
        // Callers may replace this channels entry; IRCGPTBotTest.start puts its own channel map
        // over it.
        return new JSONObject().put("nickname", nickname).put("server", "127.0.0.1").put("port", irc.port)
                .put("model", "gpt-4.1-mini").put("systemPreamble", "You are a test bot.")
                .put("channels", new JSONObject().put("#test", new JSONObject().put("join", true)));
    }
}
