/*
 * Encodes a version byte and program bytes into a Bech32-style address string, and decodes such a
 * string back into its version and program while checking its checksum. Both directions share the
 * same checksum input: the expanded human-readable part, then the version, then the program as
 * 5-bit values, then six zero values. The decoding constructor fills version, checksum and
 * witness_program, and the encoding constructor fills checksum, data_bytes and the address string.
 * Each object is built in one step and is then only read through the getters.
 */
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;

public class Bech32Encoder {

  /**
   * A character's index in this string is the 5-bit value it stands for, so 'q' is 0 and 'l' is
   * 31.
   */
  private static final String BECH32_ALPHABET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

  private String hrp_string;
  private String data_string;
  private String full_string;

  /**
   * Version and checksum hold 5-bit symbol values (0 to 31) in bytes, not raw octets.
   */
  private byte version;
  private byte[] checksum;
  private byte[] data_bytes;
  private byte[] witness_program;

  /**
   * Constructor to decode a Bech32 address.
   */
  public Bech32Encoder(String full_string) {
    this.full_string = full_string;
    // Split HRP and data
    int last_one = 0;
    // The last '1' is used as the separator because the human-readable part may itself contain
    // '1', while the alphabet has no '1'.
    for (int i = 0; i < full_string.length(); i++) {
      if (full_string.charAt(i) == '1') {
        last_one = i;
      }
    }

    // A result of zero means either no '1' at all or a '1' only at index 0; both leave no
    // human-readable part and are rejected.
    if (last_one == 0) {
      throw new IllegalArgumentException("Failed to parse address");
    }

    String hrp = full_string.substring(0, last_one);
    hrp_string = hrp;
    String data = full_string.substring(last_one + 1);
    data_string = data;
    if (hrp.length() == 0 || data.length() == 0) {
      throw new IllegalArgumentException("Failed to parse address");
    }

    // Decode data part into 5-bit values
    int[] data_as_5_bit = new int[data.length()];
    // Each data character is mapped to its index in the alphabet by a linear search.
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      for (int k = 0; k < BECH32_ALPHABET.length(); k++) {
        if (BECH32_ALPHABET.charAt(k) == c) {
          data_as_5_bit[i] = k;
        }
      }
    }

    // Eight symbols is the minimum: one version symbol, six checksum symbols and at least one
    // program symbol.
    if (data_as_5_bit.length < 8) {
      throw new IllegalArgumentException("Address too short for Bech32");
    }

    // The first symbol is the version and the last six are the checksum; everything between them
    // is the program.
    version = (byte) (data_as_5_bit[0] & 0xFF);
    checksum = new byte[6];
    int index = 0;
    for (int i = data_as_5_bit.length - 6; i < data_as_5_bit.length; i++) {
      checksum[index] = (byte) (data_as_5_bit[i] & 0xFF);
      index++;
    }

    // Decode HRP into 5-bit values
    int[] hrp_as_5_bit = new int[hrp.length() * 2 + 1];
    // Expands each character into its high three bits, then a zero separator, then its low five
    // bits; for "bc" ('b' = 0x62, 'c' = 0x63) this gives [3, 3, 0, 2, 3].
    hrp_as_5_bit[hrp.length()] = 0;
    for (int i = 0; i < hrp.length(); i++) {
      char c = hrp.charAt(i);
      int high_bits = (c & 0b11100000) >> 5;
      int low_bits = c & 0b00011111;
      hrp_as_5_bit[i] = high_bits;
      hrp_as_5_bit[hrp.length() + 1 + i] = low_bits;
    }

    // Decode witness program bytes
    int[] witness_program_5_bit = new int[data_as_5_bit.length - 7];
    // Copies only the middle symbols, skipping index 0 (version) and the six trailing checksum
    // symbols.
    for (int i = 1; i < data_as_5_bit.length - 6; i++) {
      witness_program_5_bit[i - 1] = data_as_5_bit[i];
    }

    try {
      // Regrouping without padding means leftover bits must be fewer than five and all zero; 32
      // symbols (160 bits) give 20 bytes, while 33 symbols leave 5 bits and are rejected.
      witness_program = convertBits(witness_program_5_bit, 5, 8, false);
    } catch (Exception e) {
      throw new IllegalArgumentException("Error converting bits for witness program", e);
    }

    // Verify checksum using Bech32
    int[] checksum_input = new int[hrp_as_5_bit.length + 1 + witness_program_5_bit.length
        + 6];
    // Rebuilds the same sequence the encoder checksums, so a correct address yields the same six
    // values that are stored at its end.
    for (int i = 0; i < hrp_as_5_bit.length; i++) {
      checksum_input[i] = hrp_as_5_bit[i];
    }
    checksum_input[hrp_as_5_bit.length] = version;
    for (int i = hrp_as_5_bit.length + 1; i < hrp_as_5_bit.length + 1
        + witness_program_5_bit.length; i++) {
      checksum_input[i] = witness_program_5_bit[i - hrp_as_5_bit.length - 1];
    }
    // The six trailing zeros stand in for the checksum positions.
    for (int i = checksum_input.length - 6; i < checksum_input.length; i++) {
      checksum_input[i] = 0;
    }

    // The version is also passed as the checksum type, so version 0 and nonzero versions use
    // different final constants.
    int[] calculated_checksum = getBech32ChecksumArray(checksum_input, this.version);
    for (int i = 0; i < 6; i++) {
      if ((byte) (calculated_checksum[i] & 0xFF) != checksum[i]) {
        throw new IllegalArgumentException("Checksum error.");
      }
    }
  }


  /**
   * Constructor to encode program.
   */
  public Bech32Encoder(String hrp, byte[] program, byte version) {
    this.hrp_string = hrp;
    this.version = version;

    // Uses the same high-bits, zero, low-bits expansion as the decoder, so both directions
    // checksum identical prefixes.
    int[] hrp_as_5_bit = seperateHRPintoFiveBitArray(hrp);

    // Regroups the 8-bit program into 5-bit values, most significant bits first. Each byte is
    // shifted into an accumulator and 5-bit groups are written while more than five bits are held;
    // only the low bits of acc are ever read, so its high bits may be lost when it is shifted.
    int acc = 0;
    int bits_in_acc = 0;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    for (byte b : program) {
      acc = (acc << 8) | (b & 0xFF);
      bits_in_acc += 8;
      while (bits_in_acc > 5) {
        bits_in_acc -= 5;
        buffer.write((acc >> (bits_in_acc)) & 0b00011111);
      }
    }
    // Left-aligns the remaining bits into one last symbol and fills it with zero bits, so a
    // 20-byte program (160 bits) becomes 32 symbols.
    if (bits_in_acc != 0) {
      bits_in_acc = 5 - bits_in_acc;
      acc = (acc << bits_in_acc) & 0b00011111;
      buffer.write(acc);
    }
    byte[] converted_program_bytes = buffer.toByteArray();

    // The extra seven slots are one for the version and six zeros for the checksum positions.
    int[] checksum_input = new int[hrp_as_5_bit.length + converted_program_bytes.length + 7];
    System.arraycopy(hrp_as_5_bit, 0, checksum_input, 0, hrp_as_5_bit.length);
    checksum_input[hrp_as_5_bit.length] = this.version;
    for (int i = 0; i < converted_program_bytes.length; i++) {
      checksum_input[hrp_as_5_bit.length + 1 + i] = converted_program_bytes[i] & 0xFF;
    }
    for (int i = 0; i < 6; i++) {
      checksum_input[converted_program_bytes.length + hrp_as_5_bit.length + 1 + i] = 0;
    }
    checksum = new byte[6];
    int[] checksum_array = getBech32ChecksumArray(checksum_input, this.version);
    for (int i = 0; i < 6; i++) {
      checksum[i] = (byte) (checksum_array[i] & 0xFF);
    }
    // Data layout is version symbol, program symbols, then the six checksum symbols, all values 0
    // to 31.
    data_bytes = new byte[1 + converted_program_bytes.length + 6];
    data_bytes[0] = this.version;
    System.arraycopy(converted_program_bytes, 0, data_bytes, 1,
        converted_program_bytes.length);
    for (int i = 0; i < 6; i++) {
      data_bytes[converted_program_bytes.length + 1 + i] = (byte) (
          checksum_array[i] & 0xFF);
    }
    // The address is the human-readable part, the separator '1', then the encoded data characters.
    data_string = toBechChars(data_bytes);
    full_string = this.hrp_string + "1" + data_string;
  }

  public String getAddress() {
    return full_string;
  }

  public byte[] getWitnessProgram() {
    return witness_program;
  }

  public byte getVersion() {
    return version;
  }




  /**
   * Maps 5-bit values to alphabet characters. A value above 31 makes it return a fixed message
   * string instead of throwing.
   */
  private static String toBechChars(byte[] data) {
    String bech32_str = "";
    for (int i = 0; i < data.length; i++) {
      if ((data[i] & 0xFF) > 31) {
        return "Data Parsing Error";
      }
      bech32_str += BECH32_ALPHABET.charAt(data[i] & 0xFF);
    }
    return bech32_str;
  }

  /**
   * Runs the Bech32 polynomial checksum over 5-bit values and returns six 5-bit checksum symbols,
   * or null when B32Type is negative. The caller must supply the full sequence, including the six
   * trailing zeros.
   */
  private static int[] getBech32ChecksumArray(int[] intValues, int B32Type) {
    // Bech32 generator constants
    int chk = 1;
    int GEN0 = 0x3B6A57B2;
    int GEN1 = 0x26508E6D;
    int GEN2 = 0x1EA119FA;
    int GEN3 = 0x3D4233DD;
    int GEN4 = 0x2A1462B3;
    for (int i = 0; i < intValues.length; i++) {
      // Takes the top five bits of the 30-bit state before shifting. Each set bit among them
      // selects one of the five generator constants to XOR in after the new value is added.
      int topBits = (chk >>> 25) & 0x1f;
      chk = (chk & 0x01ffffff) << 5;
      chk = chk ^ (intValues[i] & 0x1f);
      if ((topBits & 1) != 0) {
        chk = chk ^ GEN0;
      }
      if ((topBits & 2) != 0) {
        chk = chk ^ GEN1;
      }
      if ((topBits & 4) != 0) {
        chk = chk ^ GEN2;
      }
      if ((topBits & 8) != 0) {
        chk = chk ^ GEN3;
      }
      if ((topBits & 16) != 0) {
        chk = chk ^ GEN4;
      }
    }

    // The type picks the final XOR: 1 for type 0, and a fixed constant for positive types.
    if (B32Type < 0) {
      return null;
    }
    if (B32Type == 0) {
      chk = chk ^ 0x01;
    }
    if (B32Type > 0) {
      chk = chk ^ 0x2bc830a3;
    }

    // Splits the 30-bit state into six 5-bit symbols, most significant first.
    int[] checksumarray = new int[6];
    checksumarray[0] = (chk & 0x3e000000) >> 25;
    checksumarray[1] = (chk & 0x01f00000) >> 20;
    checksumarray[2] = (chk & 0x000f8000) >> 15;
    checksumarray[3] = (chk & 0x00007c00) >> 10;
    checksumarray[4] = (chk & 0x000003e0) >> 5;
    checksumarray[5] = chk & 0b00011111;
    return checksumarray;
  }


  /**
   * Returns RIPEMD-160 of the SHA-256 digest of the input, or null if SHA-256 is unavailable.
   */
  private static byte[] gethash160(byte[] data) {
    byte[] programSHA256Hash;
    try {
      programSHA256Hash = MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
    Digest dg = new RIPEMD160Digest();
    dg.update(programSHA256Hash, 0, programSHA256Hash.length);
    byte[] ripMD160Hash = new byte[dg.getDigestSize()];
    dg.doFinal(ripMD160Hash, 0);
    return ripMD160Hash;
  }

  /**
   * Produces the expansion used as the checksum prefix: for a human-readable part of length n the
   * result has 2n + 1 entries.
   */
  private static int[] seperateHRPintoFiveBitArray(String hrp) {
    int[] hrp_array_ascii = new int[hrp.length()];
    for (int i = 0; i < hrp.length(); i++) {
      hrp_array_ascii[i] = hrp.charAt(i);
    }
    int[] expanded_hrp = new int[hrp.length() * 2 + 1];
    for (int i = 0; i < hrp.length(); i++) {
      expanded_hrp[i] = (0b11100000 & hrp_array_ascii[i]) >> 5;
    }
    expanded_hrp[hrp.length()] = 0;
    for (int i = 0; i < hrp.length(); i++) {
      expanded_hrp[hrp.length() + 1 + i] = 0b00011111 & hrp_array_ascii[i];
    }
    return expanded_hrp;
  }

  private static String bytesToHex(byte[] bytes) {
    StringBuilder hexString = new StringBuilder();
    for (byte b : bytes) {
      String hex = String.format("%02x", b);
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * Regroups values of fromBits width into values of toBits width through an accumulator. Inputs
   * that are negative or wider than fromBits are rejected.
   */
  public static byte[] convertBits(int[] data, int fromBits, int toBits, boolean pad)
      throws Exception {
    int acc = 0;
    int bits = 0;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int maxv = (1 << toBits) - 1;
    for (int value : data) {
      if (value < 0 || (value >> fromBits) != 0) {
        throw new IllegalArgumentException("Invalid input value: " + value);
      }
      acc = (acc << fromBits) | value;
      bits += fromBits;
      while (bits >= toBits) {
        bits -= toBits;
        buffer.write((acc >> bits) & maxv);
      }
    }
    // With padding, leftover bits become one last zero-filled value. Without padding, leftovers
    // are allowed only if they are fewer than fromBits and all zero, otherwise an exception is
    // thrown.
    if (pad) {
      if (bits > 0) {
        buffer.write((acc << (toBits - bits)) & maxv);
      }
    } else if (bits >= fromBits || ((acc << (toBits - bits)) & maxv) != 0) {
      throw new IllegalArgumentException("Could not convert bits properly");
    }
    return buffer.toByteArray();
  }

}
