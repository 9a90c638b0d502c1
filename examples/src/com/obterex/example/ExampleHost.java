package com.obterex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example: runs the file of calls that -Dcalls names, a call a line, and prints each message
 * that reaches Unity. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int seen = host.messages.size();
            host.run(line);
            host.settle();
            host.messages.subList(seen, host.messages.size()).forEach(message -> System.out.println("  " + message));
            host.versionLogs().forEach(log -> System.out.println("  " + log));
        }
        host.server.stop();
    }
}
