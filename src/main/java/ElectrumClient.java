/*
 * Looks up confirmed and unconfirmed balances for a list of Bitcoin addresses. Each address is
 * first turned into its output script, then hashed with SHA-256, reversed and hex-encoded to form
 * the script hash the server indexes. All balance requests are written as newline-separated JSON
 * objects over one TLS socket before any reply is read. Replies are then read one line per address
 * and matched to addresses by position. Base58 and Bech32 decoding supply the hash or program
 * bytes used to build each script.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class ElectrumClient {
  // Electrum server details
  private static final String HOST = System.getProperty("electrum.host", "electrum.blockstream.info");
  private static final int PORT = Integer.getInteger("electrum.port", 50002);

  /**
   * Retrieves balances for the given Bitcoin addresses using the Electrum protocol.
   *
   * @param addresses List of Bitcoin addresses.
   * @return Map of addresses to their confirmed and unconfirmed balances.
   * @throws Exception If any error occurs during communication or processing.
   */
  public static Map<String, String> getBalances(List<String> addresses) throws Exception {
    // Keys are addresses, so duplicate addresses in the input collapse to one request and one
    // result.
    Map<String, String> balances = new HashMap<>();
    Map<String, String> addressToScripthash = new HashMap<>();

    // Step 1: Compute scripthashes for each address
    for (String address : addresses) {
      // Script hashes are computed before connecting, so an address with an unknown prefix fails
      // before any network traffic.
      String scriptPubKey = getScriptPubKey(address);
      String scripthash = computeScripthash(scriptPubKey);
      addressToScripthash.put(address, scripthash);
    }

    // Step 2: Connect to the Electrum server
    try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault()
             .createSocket(HOST, PORT);
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
         BufferedReader in = new BufferedReader(
             new InputStreamReader(socket.getInputStream()))) {
      // The handshake starts with the first request, so the server's certificate is checked
      // against HOST from here on.
      SSLParameters sslParameters = socket.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(sslParameters);

      // Step 3: Send requests for each scripthash
      int requestId = 1;
      // Every request is sent before any reply is read; println flushes because the writer was
      // created with auto-flush on.
      for (String scripthash : addressToScripthash.values()) {
        JSONObject requestJson = new JSONObject();
        // Ids start at 1 and rise by one per request.
        requestJson.put("id", requestId++);
        requestJson.put("method", "blockchain.scripthash.get_balance");
        requestJson.put("params", Collections.singletonList(scripthash));
        out.println(requestJson.toString());
      }

      // Step 4: Read and process responses
      // Responses are taken in request order; keySet() iterates in the same order as values()
      // Matching relies on the map not changing between the two loops, so keySet() visits
      // addresses in the same order values() produced the requests, and on the server answering
      // each line in that order.
      for (String address : addressToScripthash.keySet()) {
        String response = in.readLine();
        // Each reply line must be a JSON object whose "result" holds integer "confirmed" and
        // "unconfirmed" amounts in satoshis; anything else makes the JSON parser throw.
        JSONObject result = new JSONObject(response).getJSONObject("result");
        long confirmed = result.getLong("confirmed");
        long unconfirmed = result.getLong("unconfirmed");

        // Convert satoshis to BTC
        BigDecimal satoshisPerBtc = new BigDecimal("100000000");
        // Dividing by 10^8 at scale 8 is exact for whole satoshis; for example 150000000 becomes
        // 1.50000000 and -2500 becomes -0.00002500.
        BigDecimal confirmedBtc = new BigDecimal(confirmed)
            .divide(satoshisPerBtc, 8, RoundingMode.DOWN);
        BigDecimal unconfirmedBtc = new BigDecimal(unconfirmed)
            .divide(satoshisPerBtc, 8, RoundingMode.DOWN);

        // The value is a display string, not a number, so callers cannot sum it without parsing
        // it.
        balances.put(address, String
            .format("%s BTC (conf) / %s BTC (unconf)", confirmedBtc.toPlainString(),
                unconfirmedBtc.toPlainString()));
      }
    }
    return balances;
  }

  /**
   * Generates the scriptPubKey for a given Bitcoin address based on its type.
   *
   * @param address Bitcoin address.
   * @return scriptPubKey as a hexadecimal string.
   * @throws Exception If the address type is unknown or if decoding fails.
   */
  private static String getScriptPubKey(String address) throws Exception {
    // The type is chosen only by prefix: "1" means pay-to-public-key-hash, "3" means
    // pay-to-script-hash, and "bc1" means a witness address; any other prefix throws.
    if (address.startsWith("1")) {
      // P2PKH
      byte[] decoded = Base58Check.decode(address);
      // Byte 0 of the decoded data is the version byte and bytes 1 to 20 are the 20-byte hash; the
      // trailing checksum bytes were checked by decode.
      String pubKeyHash = bytesToHex(Arrays.copyOfRange(decoded, 1, 21));
      return "76a914" + pubKeyHash + "88ac";
    } else if (address.startsWith("3")) {
      // P2SH
      byte[] decoded = Base58Check.decode(address);
      String redeemScriptHash = bytesToHex(Arrays.copyOfRange(decoded, 1, 21));
      return "a914" + redeemScriptHash + "87";
    } else if (address.startsWith("bc1")) {
      try {
        Bech32Encoder decoder = new Bech32Encoder(address);
        byte version = decoder.getVersion();
        // The script is the version's opcode (OP_0, or OP_1 to OP_16 as 0x51 to 0x60) as two hex
        // digits, then the program length as a push byte, then the program; a version 0 address
        // with a 20-byte program gives "0014" followed by 40 hex digits.
        byte[] program = decoder.getWitnessProgram();
        // Construct the scriptPubKey
        return String.format("%02x", version == 0 ? 0 : 0x50 + version)
            + String.format("%02x", program.length)
            + bytesToHex(program);
      } catch (IllegalArgumentException e) {
        // Any Bech32 parse or checksum failure is reported as an unknown address type.
        throw new IllegalArgumentException("Unknown address type: " + address);
      }
    } else {
      throw new IllegalArgumentException("Unknown address type: " + address);
    }
  }

  /**
   * Computes the scripthash for a given scriptPubKey.
   *
   * @param scriptPubKey scriptPubKey as a hexadecimal string.
   * @return scripthash as a hexadecimal string.
   * @throws Exception If SHA-256 algorithm is not found.
   */
  private static String computeScripthash(String scriptPubKey) throws Exception {
    // The input must be an even-length hex string; the digest is reversed because the server
    // expects the script hash in reversed byte order.
    byte[] scriptPubKeyBytes = hexToBytes(scriptPubKey);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(scriptPubKeyBytes);

    // Reverse byte order
    for (int i = 0; i < hash.length / 2; i++) {
      // Swaps bytes from both ends toward the middle, reversing the 32-byte digest in place.
      byte temp = hash[i];
      hash[i] = hash[hash.length - 1 - i];
      hash[hash.length - 1 - i] = temp;
    }

    return bytesToHex(hash);
  }

  /**
   * Converts a hexadecimal string to a byte array.
   *
   * @param s Hexadecimal string.
   * @return Byte array.
   */
  private static byte[] hexToBytes(String s) {
    // Reads two hex digits per byte, high nibble first; an odd length makes the last iteration
    // read past the end.
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
          + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Converts a byte array to a hexadecimal string.
   *
   * @param bytes Byte array.
   * @return Hexadecimal string.
   */
  private static String bytesToHex(byte[] bytes) {
    // Masking with 0xff prints each byte as two lowercase digits from 00 to ff.
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /**
   * Utility class for decoding Base58Check encoded strings.
   */
  public static class Base58Check {
    /**
     * The alphabet leaves out '0', 'O', 'I' and 'l'; a character's index is its digit value, so
     * '1' is zero.
     */
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /**
     * Decodes a Base58Check encoded string into a byte array.
     *
     * @param input Base58Check encoded string.
     * @return Decoded byte array.
     * @throws Exception If decoding fails.
     */
    public static byte[] decode(String input) throws Exception {
      // Convert Base58 string to byte array
      byte[] decoded = BigInteger.ZERO.toByteArray();
      // Builds the number as value = value * 58 + digit, keeping it as big-endian bytes between
      // steps.
      for (char c : input.toCharArray()) {
        int value = ALPHABET.indexOf(c);
        if (value == -1) {
          throw new IllegalArgumentException("Invalid character: " + c);
        }
        // For input "1" the digit is 0, so the value stays 0 and toByteArray gives [0].
        decoded = add(multiply(decoded, 58), value);
      }
      // Drop the sign byte added by BigInteger.toByteArray()
      if (decoded.length > 0 && decoded[0] == 0) {
        // At most one leading zero byte is removed; for an all-'1' input this leaves an empty
        // array.
        decoded = Arrays.copyOfRange(decoded, 1, decoded.length);
      }

      // Each leading '1' stands for a leading zero byte
      int leadingZeros = 0;
      // Zero bytes at the front vanish in the numeric value, so each leading '1' is added back as
      // one 0x00 byte; "1" decodes to [0].
      for (char c : input.toCharArray()) {
        if (c == '1') {
          leadingZeros++;
        } else {
          break;
        }
      }

      // Zeros are placed before the numeric bytes; the new array already holds zeros in those
      // slots.
      byte[] result = new byte[leadingZeros + decoded.length];
      System.arraycopy(decoded, 0, result, leadingZeros, decoded.length);
      // The last four bytes must be the first four of the double SHA-256 of the rest.
      byte[] payload = Arrays.copyOfRange(result, 0, result.length - 4);
      if (!Arrays.equals(WalletKeyFunctions.getDoubleSHA256Checksum(payload),
          Arrays.copyOfRange(result, payload.length, result.length))) {
        throw new IllegalArgumentException("Invalid checksum: " + input);
      }
      return result;
    }

    /**
     * Multiplies a byte array by an integer.
     *
     * @param array Byte array.
     * @param multiplier Integer multiplier.
     * @return Result of multiplication.
     */
    private static byte[] multiply(byte[] array, int multiplier) {
      // The bytes are read as a non-negative big-endian number, so a high first byte is not taken
      // as a sign.
      BigInteger bigInt = new BigInteger(1, array);
      return bigInt.multiply(BigInteger.valueOf(multiplier)).toByteArray();
    }

    /**
     * Adds an integer to a byte array.
     *
     * @param array Byte array.
     * @param addend Integer to add.
     * @return Result of addition.
     */
    private static byte[] add(byte[] array, int addend) {
      // Like multiply, the result may start with a zero sign byte from toByteArray.
      BigInteger bigInt = new BigInteger(1, array);
      return bigInt.add(BigInteger.valueOf(addend)).toByteArray();
    }
  }
}
