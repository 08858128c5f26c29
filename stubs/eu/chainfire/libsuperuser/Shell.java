package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the libsuperuser Shell class, a library no package registry serves.
 * Only what the app calls: run a shell with commands on its stdin and collect the lines it
 * prints, and check whether "su" gives a root shell.
 */
public class Shell {

    /**
     * Starts the given shell, writes each command to its stdin followed by "exit", and returns
     * the lines it printed (stderr lines too when wantSTDERR). Returns null when the shell can't
     * be started or fed.
     *
     * @param environment extra "NAME=value" entries, or null
     */
    public static List<String> run(String shell, String[] commands, String[] environment, boolean wantSTDERR) {
        ProcessBuilder builder = new ProcessBuilder(shell);
        if (environment != null) {
            Map<String, String> env = builder.environment();
            for (String entry : environment) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    env.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        final List<String> out = Collections.synchronizedList(new ArrayList<String>());
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            return null;
        }
        Thread stdout = gobble(process.getInputStream(), out);
        Thread stderr = gobble(process.getErrorStream(), wantSTDERR ? out : null);
        try {
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes("UTF-8"));
            }
            stdin.write("exit\n".getBytes("UTF-8"));
            stdin.close();
        } catch (IOException e) {
            // the shell ended before reading everything; what it printed is still collected
        }
        try {
            process.waitFor();
            stdout.join();
            stderr.join();
        } catch (InterruptedException e) {
            process.destroy();
            return null;
        }
        return new ArrayList<String>(out);
    }

    private static Thread gobble(final InputStream in, final List<String> into) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (into != null) {
                            into.add(line);
                        }
                    }
                } catch (IOException e) {
                    // stream closed with the process
                }
            }
        };
        t.start();
        return t;
    }

    public static class SU {
        /** Whether "su" can be run and answers as uid 0. */
        public static boolean available() {
            List<String> ret = run("su", new String[] { "id" }, null, false);
            if (ret == null) {
                return false;
            }
            for (String line : ret) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }
    }
}
