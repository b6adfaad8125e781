/*
 * Stand-in for an Electrum server, for tries and tests on a machine that reaches none. It is not
 * part of the program. Start it with the JDK alone:
 *
 *   java -Djavax.net.ssl.keyStore=FILE -Djavax.net.ssl.keyStorePassword=PASS \
 *        stubs/ElectrumServer.java <port> <ledger file>
 *
 * It listens with TLS on the loopback address. Each connection sends newline-separated JSON-RPC
 * requests and gets one reply line per request, in order. blockchain.scripthash.get_balance
 * answers {"confirmed": N, "unconfirmed": M} in satoshis, summed over the ledger outputs whose
 * script hash (SHA-256 of the output script, bytes reversed, hex) is the one asked; any other
 * method gets a JSON-RPC error. The ledger holds one output a line: the output script in hex, the
 * amount in satoshis, and "confirmed" or "unconfirmed"; blank lines and lines starting with '#'
 * are skipped.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

public class ElectrumServer {
  private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|[-0-9]+|null)");
  private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"");
  private static final Pattern FIRST_PARAM = Pattern.compile("\"params\"\\s*:\\s*\\[\\s*\"([^\"]*)\"");

  /** Script hash to {confirmed, unconfirmed} satoshis. */
  private static final Map<String, long[]> balances = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String line : Files.readAllLines(Path.of(args[1]))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] fields = line.split("\\s+");
      long[] balance = balances.computeIfAbsent(scripthash(fields[0]), k -> new long[2]);
      balance[fields[2].equals("confirmed") ? 0 : 1] += Long.parseLong(fields[1]);
    }
    ServerSocket server = SSLServerSocketFactory.getDefault()
        .createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("Electrum stand-in listening on " + server.getLocalSocketAddress());
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  private static void serve(Socket socket) {
    try (socket;
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
      for (String request; (request = in.readLine()) != null; ) {
        out.println(answer(request));
      }
    } catch (Exception e) {
      System.err.println("Connection ended: " + e);
    }
  }

  private static String answer(String request) {
    String id = find(ID, request, "null");
    String method = find(METHOD, request, "");
    String scripthash = find(FIRST_PARAM, request, null);
    if (!method.equals("blockchain.scripthash.get_balance") || scripthash == null) {
      return "{\"jsonrpc\": \"2.0\", \"id\": " + id + ", \"error\": {\"code\": -32601, \"message\": \"unsupported: "
          + method + "\"}}";
    }
    long[] balance = balances.getOrDefault(scripthash.toLowerCase(), new long[2]);
    return "{\"jsonrpc\": \"2.0\", \"id\": " + id + ", \"result\": {\"confirmed\": " + balance[0]
        + ", \"unconfirmed\": " + balance[1] + "}}";
  }

  private static String find(Pattern pattern, String text, String otherwise) {
    Matcher m = pattern.matcher(text);
    return m.find() ? m.group(1) : otherwise;
  }

  private static String scripthash(String scriptHex) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(HexFormat.of().parseHex(scriptHex));
    byte[] reversed = new byte[hash.length];
    for (int i = 0; i < hash.length; i++) {
      reversed[i] = hash[hash.length - 1 - i];
    }
    return HexFormat.of().formatHex(reversed);
  }
}
