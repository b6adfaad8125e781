/*
 * Starts the local Electrum server for the tests and points the JVM's client settings at it. It
 * runs at most once per JVM. It makes a fresh self-signed key store with keytool, picks a free
 * port, and launches stubs/ElectrumServer.java as a child JVM with that store as its key store. It
 * waits for the server's first output line, then sets the host, port and trust store properties so
 * that clients trust exactly that certificate.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the Electrum stand-in from stubs/ once per test run, with its ledger, and points ElectrumClient at it. */
final class ElectrumStandIn {
    /**
     * Guarded by the class lock through the synchronized start, so concurrent callers can't launch
     * two servers.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Path bin = Path.of(System.getProperty("java.home"), "bin");
        Path keyStore = Path.of("target", "electrum-test.p12");
        // keytool -genkeypair fails if the alias already exists, so any old store is removed
        // first.
        Files.deleteIfExists(keyStore);
        // The store doubles as the trust store at the end, which is why the certificate's
        // CN=localhost must match the host the clients use.
        Process keytool = new ProcessBuilder(bin.resolve("keytool").toString(), "-genkeypair", "-alias", "electrum",
                "-keyalg", "EC", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so the child
        // process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server runs from source with the JDK launcher; its stdout stays piped so its first
        // line can be read, and stderr goes to the test's console.
        Process server = new ProcessBuilder(bin.resolve("java").toString(), "-Djavax.net.ssl.keyStore=" + keyStore,
                "-Djavax.net.ssl.keyStorePassword=changeit", "stubs/ElectrumServer.java", String.valueOf(port),
                "stubs/ledger.txt").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The hook ends the child server when the test JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // This blocks until the server prints its first line, or returns null if the process ends
        // first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("Electrum stand-in did not start: " + line);
        }
        // These properties are set only after the server answers, so a failed start leaves clients
        // unconfigured.
        System.setProperty("electrum.host", "localhost");
        System.setProperty("electrum.port", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        started = true;
    }
}
