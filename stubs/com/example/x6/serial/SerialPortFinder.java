// Stand-in for the serial-port library's SerialPortFinder: lists the device nodes of the
// kernel's serial drivers (/proc/tty/drivers) that exist on this machine.
package com.example.x6.serial;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SerialPortFinder {

    public String[] getAllDevicesPath() throws IOException {
        List<String> paths = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            // name, node prefix (e.g. /dev/ttyS), major, minors, type
            String[] w = line.trim().split("\\s+");
            if (w.length < 5 || !"serial".equals(w[w.length - 1])) {
                continue;
            }
            File[] nodes = new File(w[1]).getParentFile().listFiles();
            for (File node : nodes == null ? new File[0] : nodes) {
                if (node.getPath().matches(Pattern.quote(w[1]) + "\\d+")) {
                    paths.add(node.getPath());
                }
            }
        }
        paths.sort(null);
        return paths.toArray(new String[0]);
    }
}
