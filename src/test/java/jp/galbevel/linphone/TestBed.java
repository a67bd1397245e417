/*
 * Provides the shared harness: a Kamailio process run from stubs/kamailio.cfg, connectors built on
 * copies of the shipped resources in a fresh temporary HOME, and a second linphonec acting as
 * caller. Standard output is teed into one buffer from class load onward. Tests take a Mark of its
 * length and later search only the text printed after that mark. Every wait polls in 100 ms steps
 * for a given number of seconds.
 */
package jp.galbevel.linphone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Test bed: the stand-in provider (stubs/kamailio.cfg), a connector on the shipped settings,
 * and a caller linphonec (stubs/caller.linphonerc), each linphonec with its own HOME.
 */
class TestBed {

    static Process kamailio;
    // everything the connector prints (it prints each line of linphonec)
    static final StringBuffer output = new StringBuffer();

    static {
        // The original stream is kept, so output still reaches the console while each byte is also
        // recorded.
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(new OutputStream(){
            @Override
            public void write(int b) {
                stdout.write(b);
                output.append((char) b);
            }
        }, true));
    }

    static void StartKamailio() throws Exception {
        // -DD keeps Kamailio in the foreground and -E logs to stderr, which is merged into
        // target/kamailio.log.
        kamailio = new ProcessBuilder("kamailio", "-f", "stubs/kamailio.cfg", "-DD", "-E")
                .redirectErrorStream(true).redirectOutput(new File("target/kamailio.log")).start();
        // One fixed second is allowed for Kamailio to come up; nothing checks that it is ready.
        Thread.sleep(1000);
    }

    static void EndKamailio() throws Exception {
        kamailio.destroy();
        // Blocks until Kamailio has exited, before another test class starts a new one.
        kamailio.waitFor();
    }

    static Path NewHome() throws IOException {
        Path home = Files.createTempDirectory("linphone");
        // Each call makes a separate temporary HOME with its data directory already present, so
        // connectors and callers share no linphone state.
        Files.createDirectories(home.resolve(".local/share/linphone"));
        return home;
    }

    static String ShippedConfig() throws IOException {
        return Files.readString(Paths.get("src/main/resources/linphonerc"));
    }

    // a connector on copies of the shipped settings in its own HOME, started with InitLinphonecConnector;
    // _config: the linphonerc (null: none), _password: written to the login data (null: the shipped one)
    static LinphonecConnector StartConnector(String _config, String _password) throws IOException {
        Path home = NewHome();
        Files.copy(Paths.get("src/main/resources/login_data.txt"), home.resolve("login_data.txt"));
        Files.copy(Paths.get("src/main/resources/friend_list.txt"), home.resolve("friend_list.txt"));
        if (_config != null) {
            Files.writeString(home.resolve("linphonerc"), _config);
        }

        LinphonecConnector linphonecConnector = new LinphonecConnector();
        linphonecConnector.SetLinphonecConfigFile(home.resolve("linphonerc").toString());
        linphonecConnector.SetSipLoginDataPath(home.resolve("login_data.txt").toString());
        linphonecConnector.SetFrinedListPath(home.resolve("friend_list.txt").toString());
        if (_password != null) {
            // Written before InitLinphonecConnector, so the very first registration already uses
            // this password.
            linphonecConnector.UpdateSipInformation("robot@sip.voip.example", "127.0.0.1", _password);
        }
        linphonecConnector.InitLinphonecConnector("env HOME=" + home + " linphonec");
        return linphonecConnector;
    }

    static int Mark() {
        return output.length();
    }

    static boolean Printed(int _mark, String _text, int _seconds) throws InterruptedException {
        return Await(() -> output.indexOf(_text, _mark) >= 0, _seconds);
    }

    static boolean Await(BooleanSupplier _condition, int _seconds) throws InterruptedException {
        // Checks _seconds*10 times, 100 ms apart, plus once more at the end: with 5 that is 51
        // checks over about 5 s, and 0 gives a single check.
        for (int i = 0; i < _seconds * 10; i++) {
            if (_condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return _condition.getAsBoolean();
    }

    /**
     * The friend who calls: a second linphonec registered as alice.
     */
    static class Caller {
        Process linphonec;
        BufferedWriter writer;
        /**
         * StringBuffer, because the reader thread appends to it while test threads search it.
         */
        final StringBuffer lines = new StringBuffer();

        Caller() throws Exception {
            Path home = NewHome();
            Files.copy(Paths.get("stubs/caller.linphonerc"), home.resolve("linphonerc"));
            ProcessBuilder processBuilder = new ProcessBuilder("linphonec", "-c", home.resolve("linphonerc").toString());
            processBuilder.environment().put("HOME", home.toString());
            linphonec = processBuilder.redirectErrorStream(true).start();
            writer = new BufferedWriter(new OutputStreamWriter(linphonec.getOutputStream()));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(linphonec.getInputStream()));
            // Copies every output line of the caller and ends when the stream closes, at quit or
            // when the process dies.
            new Thread(() -> {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // linphonec ended
                }
            }).start();
            Register("alice");
        }

        void Send(String _command) throws IOException {
            writer.write(_command); writer.newLine(); writer.flush();
        }

        void Register(String _user) throws Exception {
            int mark = lines.length();
            Send("register sip:" + _user + "@sip.voip.example 127.0.0.1 secret");
            // Up to ten status queries, each awaited for 1 s, so about 10 s in all before the
            // exception is thrown.
            for (int i = 0; i < 10; i++) {
                Send("status register");
                if (Printed(mark, "registered, identity=sip:" + _user + "@", 1)) {
                    return;
                }
            }
            throw new IllegalStateException(_user + " is not registered");
        }

        boolean Printed(int _mark, String _text, int _seconds) throws InterruptedException {
            return Await(() -> lines.indexOf(_text, _mark) >= 0, _seconds);
        }

        void End() throws Exception {
            Send("quit");
            // waitFor has no timeout, so End blocks until linphonec has quit.
            linphonec.waitFor();
        }
    }
}
