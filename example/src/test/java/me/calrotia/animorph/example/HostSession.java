package me.calrotia.animorph.example;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * A host program started the way a user starts it, on a copy of the sample config folder, fed
 * console lines one by one; its output is read back.
 */
final class HostSession implements AutoCloseable {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PipedWriter console = new PipedWriter();
    private final Thread thread;
    final Path configDir;

    HostSession(BiFunction<Path, PrintStream, Host> loader, Path dir) throws Exception {
        configDir = dir;
        Path sample = Path.of(HostSession.class.getResource("/run").toURI());
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : files.toList()) {
                Files.copy(file, dir.resolve(sample.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Host host = loader.apply(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new PipedReader(console));
        thread = new Thread(() -> {
            try {
                host.run(in);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "Host");
        thread.start();
        waitFor(0, "Ready.");
    }

    String output() {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Types a line; returns where its output starts. */
    int send(String line) {
        int mark = output().length();
        try {
            console.write(line + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mark;
    }

    /** Waits until the output after the mark holds the text, and returns that output. */
    String waitFor(int mark, String text) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String after = output().substring(mark);
            if (after.contains(text)) return after;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return fail("No \"" + text + "\" in:\n" + output().substring(mark));
    }

    /** Types a line and waits for the text it must print. */
    String run(String line, String expected) {
        return waitFor(send(line), expected);
    }

    /** Types a line and returns all it printed, once the line after it (a comment) is reached. */
    String settle(String line) {
        int mark = send(line);
        send("# done");
        return waitFor(mark, "> # done");
    }

    @Override
    public void close() throws Exception {
        console.close();
        thread.join(15_000);
    }
}
