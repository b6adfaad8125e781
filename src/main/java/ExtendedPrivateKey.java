/*
 * Holds a secp256k1 private key with its chain code and derives child keys by HMAC-SHA512 keyed
 * with the chain code. For a hardened child the message is 0x00, the 32-byte private key and the
 * index with its top bit set; for a normal child it is the 33-byte compressed public key and the
 * index. In both cases the left 32 bytes of the HMAC are added to the parent key modulo the curve
 * order, and the right 32 bytes become the child's chain code. Every derivation returns a new
 * object and leaves the parent unchanged.
 */
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

public class ExtendedPrivateKey {
  /**
   * The chain code array is stored as given and returned as is by getChainCode, so changing it
   * changes later derivations.
   */
  private final BigInteger privateKey;
  private final byte[] chainCode;

  /**
   * Constructs an ExtendedPrivateKey with the given private key and chain code.
   *
   * @param privateKey The private key.
   * @param chainCode  The chain code.
   */
  public ExtendedPrivateKey(BigInteger privateKey, byte[] chainCode) {
    this.privateKey = privateKey;
    this.chainCode = chainCode;
  }

  public BigInteger getPrivateKey() {
    return privateKey;
  }

  public byte[] getPrivateKeyBytes() {
    // toByteArray may add a leading zero sign byte (33 bytes when the top bit is set) or give
    // fewer than 32 bytes for a small key; both cases are brought to 32 bytes.
    byte[] keyBytes = privateKey.toByteArray();
    if (keyBytes.length == 33 && keyBytes[0] == 0) {
      // Remove sign byte
      keyBytes = Arrays.copyOfRange(keyBytes, 1, 33);
    } else if (keyBytes.length < 32) {
      // Pad with zeros if key is less than 32 bytes
      byte[] paddedKey = new byte[32];
      System.arraycopy(keyBytes, 0, paddedKey, 32 - keyBytes.length, keyBytes.length);
      keyBytes = paddedKey;
    }
    return keyBytes;
  }

  public byte[] getChainCode() {
    return chainCode;
  }

  /**
   * Derives a hardened child extended private key.
   *
   * @param index The child index (without hardening bit).
   * @return The derived child ExtendedPrivateKey.
   */
  public ExtendedPrivateKey deriveHardened(int index) {
    // Setting the top bit marks the index as hardened; index 44 becomes 0x8000002C.
    int targetIndex = index | 0x80000000;
    byte[] data = new byte[1 + 32 + 4];

    // Prepend 0x00 to the private key
    data[0] = 0x00;

    // Private key
    byte[] privKeyBytes = privateKey.toByteArray();
    // Longer arrays keep their last 32 bytes, dropping the sign byte; shorter ones are
    // right-aligned so leading bytes stay zero.
    if (privKeyBytes.length > 32) {
      System.arraycopy(privKeyBytes, privKeyBytes.length - 32, data, 1, 32);
    } else {
      System.arraycopy(privKeyBytes, 0, data, 1 + (32 - privKeyBytes.length),
          privKeyBytes.length);
    }

    // Index (big-endian)
    data[33] = (byte) ((targetIndex >> 24) & 0xFF);
    data[34] = (byte) ((targetIndex >> 16) & 0xFF);
    data[35] = (byte) ((targetIndex >> 8) & 0xFF);
    data[36] = (byte) (targetIndex & 0xFF);

    // The chain code is the HMAC key and the 37-byte message is the data; the 64-byte output is
    // split in half below.
    byte[] I = hmacSha512(chainCode, data);

    byte[] leftBytes = new byte[32];
    byte[] rightBytes = new byte[32];
    System.arraycopy(I, 0, leftBytes, 0, 32);
    System.arraycopy(I, 32, rightBytes, 0, 32);

    // n is the order of the secp256k1 group, which bounds every private key.
    X9ECParameters ecSpec = CustomNamedCurves.getByName("secp256k1");
    BigInteger n = ecSpec.getN();

    // The left half is read as an unsigned number and added to the parent key, then reduced modulo
    // n.
    BigInteger childPrivateKey = new BigInteger(1, leftBytes).add(privateKey).mod(n);

    return new ExtendedPrivateKey(childPrivateKey, rightBytes);
  }

  /**
   * Derives a normal child extended private key.
   *
   * @param index The child index.
   * @return The derived child ExtendedPrivateKey.
   */
  public ExtendedPrivateKey derive(int index) {
    // Get the compressed public key of the parent
    byte[] publicKeyBytes = getPublicKeyBytesCompressed();

    // The message is the 33-byte compressed public key followed by the 4-byte index, which is used
    // without changing its bits.
    byte[] data = new byte[33 + 4];

    // Public key
    System.arraycopy(publicKeyBytes, 0, data, 0, 33);

    // Index (big-endian)
    data[33] = (byte) ((index >> 24) & 0xFF);
    data[34] = (byte) ((index >> 16) & 0xFF);
    data[35] = (byte) ((index >> 8) & 0xFF);
    data[36] = (byte) (index & 0xFF);

    // The steps from here match deriveHardened; only the message differs.
    byte[] I = hmacSha512(chainCode, data);

    byte[] leftBytes = new byte[32];
    byte[] rightBytes = new byte[32];
    System.arraycopy(I, 0, leftBytes, 0, 32);
    System.arraycopy(I, 32, rightBytes, 0, 32);

    X9ECParameters ecSpec = CustomNamedCurves.getByName("secp256k1");
    BigInteger n = ecSpec.getN();

    BigInteger childPrivateKey = new BigInteger(1, leftBytes).add(privateKey).mod(n);

    return new ExtendedPrivateKey(childPrivateKey, rightBytes);
  }

  /**
   * Returns the compressed public key bytes.
   *
   * @return The compressed public key bytes.
   */
  public byte[] getPublicKeyBytesCompressed() {
    // Multiplies the curve generator by the private key. The compressed encoding is 33 bytes: a 02
    // or 03 prefix for the parity of y, then x.
    X9ECParameters ecSpec = CustomNamedCurves.getByName("secp256k1");
    ECPoint G = ecSpec.getG();
    ECPoint Q = G.multiply(privateKey).normalize();
    return Q.getEncoded(true); // Compressed public key
  }

  /**
   * Returns the private key as a hexadecimal string.
   */
  public String getPrivateKeyHex() {
    // Brings the key to exactly 32 bytes the same way deriveHardened does, so the hex string
    // always has 64 digits.
    byte[] privKeyBytes = privateKey.toByteArray();
    // Handle leading zero if necessary
    if (privKeyBytes.length > 32) {
      byte[] tmp = new byte[32];
      System.arraycopy(privKeyBytes, privKeyBytes.length - 32, tmp, 0, 32);
      privKeyBytes = tmp;
    } else if (privKeyBytes.length < 32) {
      byte[] tmp = new byte[32];
      System.arraycopy(privKeyBytes, 0, tmp, 32 - privKeyBytes.length, privKeyBytes.length);
      privKeyBytes = tmp;
    }
    return bytesToHex(privKeyBytes);
  }

  /**
   * Returns the public key as a hexadecimal string.
   */
  public String getPublicKeyHex() {
    byte[] publicKeyBytes = getPublicKeyBytesCompressed();
    return bytesToHex(publicKeyBytes);
  }

  /**
   * Converts a byte array to a hexadecimal string.
   *
   * @param bytes The byte array to convert.
   * @return The hexadecimal string.
   */
  private static String bytesToHex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      // For a byte argument, %02x prints negative values as their unsigned two-digit form, so each
      // byte gives exactly two digits.
      result.append(String.format("%02x", b));
    }
    return result.toString();
  }

  /**
   * Generates an HMAC-SHA512 hash.
   *
   * @param key  The key for the HMAC.
   * @param data The data to hash.
   * @return The resulting HMAC-SHA512 hash.
   */
  private static byte[] hmacSha512(byte[] key, byte[] data) {
    // Creates a new HMAC instance on each call, so nothing is carried over between calls.
    HMac hmac = new HMac(new SHA512Digest());
    hmac.init(new KeyParameter(key));
    hmac.update(data, 0, data.length);
    byte[] result = new byte[64];
    hmac.doFinal(result, 0);
    return result;
  }
}
