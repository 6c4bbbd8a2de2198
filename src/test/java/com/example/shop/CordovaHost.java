/*
 * Reads a script of host commands and replays it against a Host that prints plugin output. Each
 * line that is neither blank nor a # comment picks a command by its first word, and an unknown
 * word stops the run, naming the file and line. Before each line, and once at the end, new toasts
 * and started screens are printed.
 */
package com.example.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: runs the real CordovaActivity and plays the page, line by line from the calls file
 * given as -Dcalls=FILE (see the README for the line kinds). Not run by a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("usage: mvn test -Dtest=CordovaHost -Dcalls=FILE");
        }
        Host host = new Host().printTo(System.out);
        int number = 0;
        for (String raw : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            // Counted before the blank and comment skip, so the number reported matches the file's
            // own line.
            number++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            shown(host);
            System.out.println("> " + line);
            // A limit of 4 keeps the exec argument JSON whole even when it contains spaces.
            String[] w = line.split("\\s+", 4);
            switch (w[0]) {
                case "exec":
                    host.exec(w[1], w[2], w.length > 3 ? w[3] : "[]");
                    break;
                case "wait":
                    host.pause(Long.parseLong(w[1]));
                    break;
                case "pref":
                    // The value is everything after the key, or empty when the line has none.
                    host.pref(w[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
                    break;
                case "usb": {
                    // Limit 6 keeps the last field, the device name, whole with its spaces; the
                    // third field is two numbers joined by a slash, as in 239/2.
                    String[] u = line.split("\\s+", 6);
                    String[] cls = u[3].split("/");
                    host.usb(Integer.parseInt(u[1]), Integer.parseInt(u[2]), Integer.parseInt(cls[0]),
                            Integer.parseInt(cls[1]), Integer.parseInt(u[4]), u[5]);
                    break;
                }
                case "bluetooth":
                    host.bluetooth(w[1], line.split("\\s+", 3)[2]);
                    break;
                case "scale":
                    host.scale(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    break;
                case "display":
                    host.display(w[1]);
                    break;
                default:
                    throw new IllegalArgumentException(file + ":" + number + ": unknown line: " + line);
            }
        }
        // Lets late output from the last command arrive before the final print.
        host.pause(200);
        shown(host);
    }

    /**
     * Count of toasts already printed; kept across calls so each toast prints once.
     */
    private int toasts;

    /** Prints what the plugins showed since the last line: toasts and started screens. */
    private void shown(Host host) {
        List<Toast> all = shadowOf(Host.app()).getShownToasts();
        for (; toasts < all.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(all.get(toasts)), "text"));
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so draining until null prints
        // each start once.
        while ((started = shadowOf(host.activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.toUri(0));
        }
    }
}
