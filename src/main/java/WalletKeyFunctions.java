import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

public class WalletKeyFunctions {
    private static final String BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final String BECH32_ALPHABET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

    public static class ChildKey {
        public int childNumber;
        public String privateKey;
        public String publicKey;
        public String address;
        public String balance;
    }
    public static class WalletKeys {
        public String seedHex;
        public String masterPrivateKey;
        public String masterChainCode;
        public String masterPublicKey;
        public String xpriv;
        public String ypriv;
        public String zpriv;
        public String xpub;
        public String ypub;
        public String zpub;
        public ExtendedPrivateKey extendedPrivateKey;

    }

    /**
     * Returns the seed, the master key, chain code and public key, and six depth-0 serializations
     * of one root key that differ only in their 4 version bytes. The mnemonic is used as given,
     * with no normalization, so the same words with different spacing or Unicode form give a
     * different seed.
     */
    public WalletKeys deriveRootKeys(String mnemonic, String passphrase) throws NoSuchAlgorithmException, InvalidKeySpecException {
        WalletKeys keys = new WalletKeys();

        // Derive seed
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        // PBKDF2-HMAC-SHA512 with 2048 iterations and a 512-bit output gives a 64-byte seed. The
        // salt is "mnemonic" followed by the passphrase; a null passphrase becomes the text
        // "null", which is not the same as an empty one.
        PBEKeySpec spec = new PBEKeySpec(
                mnemonic.toCharArray(),
                ("mnemonic" + passphrase).getBytes(StandardCharsets.UTF_8),
                2048,
                512
        );
        byte[] seed = factory.generateSecret(spec).getEncoded();
        keys.seedHex = bytesToHex(seed);

        // Generate master private key
        byte[] master = hmacSha512("Bitcoin seed".getBytes(StandardCharsets.UTF_8), seed);
        // The 64-byte HMAC output is split in two: the first 32 bytes are the master private key
        // and the last 32 bytes are the chain code. Swapping the halves changes every key derived
        // from this root.
        byte[] masterPrivate = new byte[32];
        byte[] masterChainCode = new byte[32];
        System.arraycopy(master, 0, masterPrivate, 0, 32);
        System.arraycopy(master, 32, masterChainCode, 0, 32);
        keys.masterPrivateKey = bytesToHex(masterPrivate);
        keys.masterChainCode = bytesToHex(masterChainCode);

        // Generate master public key
        X9ECParameters ecParams = CustomNamedCurves.getByName("secp256k1");
        ECPoint ecPoint = ecParams.getG();
        // Signum 1 reads the bytes as unsigned. Without it, a key whose top bit is set would be
        // read as a negative scalar.
        BigInteger keyInt = new BigInteger(1, masterPrivate);
        ECPoint publicPoint = ecPoint.multiply(keyInt).normalize(); // Normalize after multiplication
        // true selects the 33-byte compressed point, a 0x02/0x03 prefix plus X. Every later copy
        // assumes exactly 33 bytes.
        byte[] masterPublicKey = publicPoint.getEncoded(true);
        keys.masterPublicKey = bytesToHex(masterPublicKey);

        // Generate xpriv, ypriv, zpriv for level 0
        // Version bytes for serialization
        byte[] vprv = {(byte) 0x04, (byte) 0x88, (byte) 0xAD, (byte) 0xE4}; // xprv
        byte[] vpub = {(byte) 0x04, (byte) 0x88, (byte) 0xB2, (byte) 0x1E}; // xpub

        int depth = 0;
        // At depth 0 there is no parent, so the fingerprint and child number stay all zero.
        byte[] parentFingerprint = new byte[4]; // Master key: 0x00000000
        byte[] childNumber = new byte[4];        // Master key: 0x00000000
        byte[] chainCode = masterChainCode;

        // Prepare private key bytes with 0x00 prefix
        byte[] privateKeyWithPrefix = new byte[33];
        privateKeyWithPrefix[0] = 0x00;
        System.arraycopy(masterPrivate, 0, privateKeyWithPrefix, 1, 32);

        // Use compressed public key (33 bytes)
        byte[] publicKeyCompressed = new byte[33];
        System.arraycopy(masterPublicKey, 0, publicKeyCompressed, 0, 33);

        // Construct xprv (mainnet private key)
        byte[] xprv = new byte[78];
        System.arraycopy(vprv, 0, xprv, 0, 4);
        xprv[4] = (byte) depth; // Depth (0 for root)
        System.arraycopy(parentFingerprint, 0, xprv, 5, 4); // Parent fingerprint: 0x00000000
        System.arraycopy(childNumber, 0, xprv, 9, 4); // Child number: 0x00000000
        System.arraycopy(chainCode, 0, xprv, 13, 32); // Chain code
        System.arraycopy(privateKeyWithPrefix, 0, xprv, 45, 33); // Private key (0x00 + 32 bytes)

        // Construct xpub (mainnet public key)
        byte[] xpub = new byte[78];
        System.arraycopy(vpub, 0, xpub, 0, 4);
        xpub[4] = (byte) depth; // Depth (0 for root)
        System.arraycopy(parentFingerprint, 0, xpub, 5, 4); // Parent fingerprint: 0x00000000
        System.arraycopy(childNumber, 0, xpub, 9, 4); // Child number: 0x00000000
        System.arraycopy(chainCode, 0, xpub, 13, 32); // Chain code
        System.arraycopy(publicKeyCompressed, 0, xpub, 45, 33); // Compressed public key (33 bytes)

        // Version bytes for ypriv, ypub, zpriv, zpub
        byte[] ypriv = {(byte) 0x04, (byte) 0x9d, (byte) 0x78, (byte) 0x78};
        byte[] ypub = {(byte) 0x04, (byte) 0x9d, (byte) 0x7c, (byte) 0xb2};
        byte[] zpriv = {(byte) 0x04, (byte) 0xb2, (byte) 0x43, (byte) 0x0c};
        byte[] zpub = {(byte) 0x04, (byte) 0xb2, (byte) 0x47, (byte) 0x46};

        // Construct ypriv
        byte[] yprv = new byte[78];
        System.arraycopy(ypriv, 0, yprv, 0, 4);
        yprv[4] = (byte) depth; // Depth (0 for root)
        System.arraycopy(parentFingerprint, 0, yprv, 5, 4); // Parent fingerprint: 0x00000000
        System.arraycopy(childNumber, 0, yprv, 9, 4); // Child number: 0x00000000
        System.arraycopy(chainCode, 0, yprv, 13, 32); // Chain code
        System.arraycopy(privateKeyWithPrefix, 0, yprv, 45, 33); // Private key (0x00 + 32 bytes)

        // Construct ypub
        byte[] ypubSerial = new byte[78];
        System.arraycopy(ypub, 0, ypubSerial, 0, 4);
        ypubSerial[4] = (byte) depth; // Depth (0 for root)
        System.arraycopy(parentFingerprint, 0, ypubSerial, 5, 4); // Parent fingerprint: 0x00000000
        System.arraycopy(childNumber, 0, ypubSerial, 9, 4); // Child number: 0x00000000
        System.arraycopy(chainCode, 0, ypubSerial, 13, 32); // Chain code
        System.arraycopy(publicKeyCompressed, 0, ypubSerial, 45, 33); // Compressed public key (33 bytes)

        // Construct zpriv
        byte[] zprv = new byte[78];
        System.arraycopy(zpriv, 0, zprv, 0, 4);
        zprv[4] = (byte) depth; // Depth (0 for root)
        System.arraycopy(parentFingerprint, 0, zprv, 5, 4); // Parent fingerprint: 0x00000000
        System.arraycopy(childNumber, 0, zprv, 9, 4); // Child number: 0x00000000
        System.arraycopy(chainCode, 0, zprv, 13, 32); // Chain code
        System.arraycopy(privateKeyWithPrefix, 0, zprv, 45, 33); // Private key (0x00 + 32 bytes)

        // Construct zpub
        byte[] zpubSerial = new byte[78];
        System.arraycopy(zpub, 0, zpubSerial, 0, 4);
        zpubSerial[4] = (byte) depth; // Depth (0 for root)
        System.arraycopy(parentFingerprint, 0, zpubSerial, 5, 4); // Parent fingerprint: 0x00000000
        System.arraycopy(childNumber, 0, zpubSerial, 9, 4); // Child number: 0x00000000
        System.arraycopy(chainCode, 0, zpubSerial, 13, 32); // Chain code
        System.arraycopy(publicKeyCompressed, 0, zpubSerial, 45, 33); // Compressed public key (33 bytes)

        // Calculate checksums
        byte[] checksum = getDoubleSHA256Checksum(xprv);
        byte[] xprvFull = new byte[xprv.length + checksum.length];
        System.arraycopy(xprv, 0, xprvFull, 0, xprv.length);
        System.arraycopy(checksum, 0, xprvFull, xprv.length, checksum.length);

        checksum = getDoubleSHA256Checksum(yprv);
        byte[] yprvFull = new byte[yprv.length + checksum.length];
        System.arraycopy(yprv, 0, yprvFull, 0, yprv.length);
        System.arraycopy(checksum, 0, yprvFull, yprv.length, checksum.length);

        checksum = getDoubleSHA256Checksum(zprv);
        byte[] zprvFull = new byte[zprv.length + checksum.length];
        System.arraycopy(zprv, 0, zprvFull, 0, zprv.length);
        System.arraycopy(checksum, 0, zprvFull, zprv.length, checksum.length);

        checksum = getDoubleSHA256Checksum(xpub);
        byte[] xpubFull = new byte[xpub.length + checksum.length];
        System.arraycopy(xpub, 0, xpubFull, 0, xpub.length);
        System.arraycopy(checksum, 0, xpubFull, xpub.length, checksum.length);

        checksum = getDoubleSHA256Checksum(ypubSerial);
        byte[] ypubFull = new byte[ypubSerial.length + checksum.length];
        System.arraycopy(ypubSerial, 0, ypubFull, 0, ypubSerial.length);
        System.arraycopy(checksum, 0, ypubFull, ypubSerial.length, checksum.length);

        checksum = getDoubleSHA256Checksum(zpubSerial);
        byte[] zpubFull = new byte[zpubSerial.length + checksum.length];
        System.arraycopy(zpubSerial, 0, zpubFull, 0, zpubSerial.length);
        System.arraycopy(checksum, 0, zpubFull, zpubSerial.length, checksum.length);

        // Base58 encoding
        keys.xpriv = encodeBaseX(xprvFull, BASE58_ALPHABET);
        keys.ypriv = encodeBaseX(yprvFull, BASE58_ALPHABET);
        keys.zpriv = encodeBaseX(zprvFull, BASE58_ALPHABET);
        keys.xpub = encodeBaseX(xpubFull, BASE58_ALPHABET);
        keys.ypub = encodeBaseX(ypubFull, BASE58_ALPHABET);
        keys.zpub = encodeBaseX(zpubFull, BASE58_ALPHABET);

        // Store the extended private key for further derivation
        keys.extendedPrivateKey = new ExtendedPrivateKey(keyInt, chainCode);

        return keys;
    }
    /**
     * Returns null if root derivation fails, since that exception is swallowed. The result holds
     * depth-3 account keys for m/44'/0'/0', m/49'/0'/0' and m/84'/0'/0' in the x/y/z fields, plus
     * the root extended key; it holds no seed or master fields.
     */
    public WalletKeys deriveAllAccountLevelKeys(String mnemonic, String passphrase) throws NoSuchAlgorithmException {
        // First derive root keys
        WalletKeys rootKeys;
        try {
            rootKeys = deriveRootKeys(mnemonic, passphrase);
        } catch (Exception e) {
            return null;
        }

        // Derivation paths and their corresponding prefixes for xpub, ypub, zpub
        int[] purposes = {44, 49, 84};
        String[] prefixes = {"xpub", "ypub", "zpub"};

        // Initialize WalletKeys to store derived keys
        WalletKeys derivedKeys = new WalletKeys();
        derivedKeys.extendedPrivateKey = rootKeys.extendedPrivateKey; // Store root extended private key

        // purposes[i] and prefixes[i] are paired by index, so both arrays must stay the same
        // length and the same order.
        for (int i = 0; i < purposes.length; i++) {
            int purpose = purposes[i];
            String prefix = prefixes[i];


                // Derive up to account level: m/{purpose}'/0'/0'
                ExtendedPrivateKey parentExtendedKey = rootKeys.extendedPrivateKey
                        .deriveHardened(purpose) // m/{purpose}'
                        .deriveHardened(0);      // m/{purpose}'/0'
                ExtendedPrivateKey accountExtendedKey = parentExtendedKey.deriveHardened(0); // m/{purpose}'/0'/0'

                // The parent fingerprint is the first 4 bytes of HASH160 of the public key of
                // m/{purpose}'/0', the account key's parent.
                byte[] parentFingerprint = calculateParentFingerprint(parentExtendedKey.getPublicKeyBytesCompressed());

                // Get private key and chain code
                byte[] privateKeyBytes = accountExtendedKey.getPrivateKeyBytes();
                byte[] chainCode = accountExtendedKey.getChainCode();

                // Get compressed public key
                byte[] publicKeyCompressed = accountExtendedKey.getPublicKeyBytesCompressed();

                // Determine version bytes based on prefix
                byte[] vprv, vpub;
                if (prefix.equals("xpub")) {
                    vprv = new byte[]{(byte) 0x04, (byte) 0x88, (byte) 0xAD, (byte) 0xE4}; // xprv
                    vpub = new byte[]{(byte) 0x04, (byte) 0x88, (byte) 0xB2, (byte) 0x1E}; // xpub
                } else if (prefix.equals("ypub")) {
                    vprv = new byte[]{(byte) 0x04, (byte) 0x9d, (byte) 0x78, (byte) 0x78}; // yprv
                    vpub = new byte[]{(byte) 0x04, (byte) 0x9d, (byte) 0x7c, (byte) 0xb2}; // ypub
                } else { // zpub
                    vprv = new byte[]{(byte) 0x04, (byte) 0xb2, (byte) 0x43, (byte) 0x0c}; // zprv
                    vpub = new byte[]{(byte) 0x04, (byte) 0xb2, (byte) 0x47, (byte) 0x46}; // zpub
                }

                // Prepare fields for serialization
                int depth = 3; // Depth for m/{purpose}'/0'/0'
                // The child number is the hardened index of the last step, 0' (0x80000000).
                byte[] childNumber = new byte[]{(byte) 0x80, 0x00, 0x00, 0x00}; // Child number 0'

                // Prepare private key bytes with 0x00 prefix
                byte[] privateKeyWithPrefix = new byte[33];
                privateKeyWithPrefix[0] = 0x00;
                System.arraycopy(privateKeyBytes, 0, privateKeyWithPrefix, 1, 32);

                // Construct extended private key (priv)
                byte[] xprv = new byte[78];
                System.arraycopy(vprv, 0, xprv, 0, 4); // Version bytes
                xprv[4] = (byte) depth; // Depth
                System.arraycopy(parentFingerprint, 0, xprv, 5, 4); // Parent fingerprint
                System.arraycopy(childNumber, 0, xprv, 9, 4); // Child number
                System.arraycopy(chainCode, 0, xprv, 13, 32); // Chain code
                System.arraycopy(privateKeyWithPrefix, 0, xprv, 45, 33); // Private key (0x00 + 32 bytes)

                // Construct extended public key (pub)
                byte[] xpub = new byte[78];
                System.arraycopy(vpub, 0, xpub, 0, 4); // Version bytes
                xpub[4] = (byte) depth; // Depth
                System.arraycopy(parentFingerprint, 0, xpub, 5, 4); // Parent fingerprint
                System.arraycopy(childNumber, 0, xpub, 9, 4); // Child number
                System.arraycopy(chainCode, 0, xpub, 13, 32); // Chain code
                System.arraycopy(publicKeyCompressed, 0, xpub, 45, 33); // Compressed public key

                // Calculate checksums
                byte[] checksum = getDoubleSHA256Checksum(xprv);
                byte[] xprvFull = new byte[xprv.length + checksum.length];
                System.arraycopy(xprv, 0, xprvFull, 0, xprv.length);
                System.arraycopy(checksum, 0, xprvFull, xprv.length, checksum.length);

                checksum = getDoubleSHA256Checksum(xpub);
                byte[] xpubFull = new byte[xpub.length + checksum.length];
                System.arraycopy(xpub, 0, xpubFull, 0, xpub.length);
                System.arraycopy(checksum, 0, xpubFull, xpub.length, checksum.length);

                // Base58 encoding
                String xprvBase58 = encodeBaseX(xprvFull, BASE58_ALPHABET);
                String xpubBase58 = encodeBaseX(xpubFull, BASE58_ALPHABET);

                // Store keys based on prefix
                if (prefix.equals("xpub")) {
                    derivedKeys.xpriv = xprvBase58;
                    derivedKeys.xpub = xpubBase58;
                } else if (prefix.equals("ypub")) {
                    derivedKeys.ypriv = xprvBase58;
                    derivedKeys.ypub = xpubBase58;
                } else { // zpub
                    derivedKeys.zpriv = xprvBase58;
                    derivedKeys.zpub = xpubBase58;
                }

        }

        return derivedKeys;
    }

    public static byte[] calculateParentFingerprint(byte[] publicKey) {
        try {
            // Step 1: Hash the public key using SHA-256
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] sha256Hash = sha256.digest(publicKey);

            // Step 2: Hash the result of SHA-256 using RIPEMD-160
            RIPEMD160Digest ripemd160 = new RIPEMD160Digest();
            ripemd160.update(sha256Hash, 0, sha256Hash.length);
            byte[] ripemd160Hash = new byte[20];
            ripemd160.doFinal(ripemd160Hash, 0);

            // Step 3: Take the first 4 bytes of the RIPEMD-160 hash
            byte[] parentFingerprint = Arrays.copyOfRange(ripemd160Hash, 0, 4);

            return parentFingerprint;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("Error calculating parent fingerprint", e);
        }
    }
    /**
     * Derives keys for indices startIndex up to, but not including, endIndex under
     * m/{purpose}'/0'/0'/0. Returns null if root derivation fails. An unknown derivationType
     * throws. endIndex must be at least startIndex, or the array allocation throws.
     */
    public ChildKey[] deriveChildKeys(String mnemonic, String passphrase, String derivationType,
                                      int startIndex, int endIndex) {
        // Derive root keys
        WalletKeys rootKeys;
        try {
            rootKeys = deriveRootKeys(mnemonic, passphrase);
        } catch (Exception e) {
            return null;
        }

        // Determine the BIP purpose based on derivationType
        int purpose;
        if (derivationType.equalsIgnoreCase("xpub")) {
            purpose = 44;
        } else if (derivationType.equalsIgnoreCase("ypub")) {
            purpose = 49;
        } else if (derivationType.equalsIgnoreCase("zpub")) {
            purpose = 84;
        } else {
            throw new IllegalArgumentException("Invalid derivationType: " + derivationType);
        }

        // Derive to m/{purpose}'/0'/0'/0
        ExtendedPrivateKey finalExtendedKey = rootKeys.extendedPrivateKey
                .deriveHardened(purpose) // m/{purpose}'
                .deriveHardened(0)       // m/{purpose}'/0'
                .deriveHardened(0)       // m/{purpose}'/0'/0'
                .derive(0);              // m/{purpose}'/0'/0'/0

        // Initialize the array to store child keys
        ChildKey[] childKeys = new ChildKey[endIndex - startIndex];

        for (int i = startIndex; i < endIndex; i++) {
            // Derive child key at index i
            ExtendedPrivateKey childKey = finalExtendedKey.derive(i);

            // Create ChildKey object and populate fields
            ChildKey childKeyObj = new ChildKey();
            childKeyObj.childNumber = i;
            childKeyObj.privateKey = childKey.getPrivateKeyHex(); // Hexadecimal private key
            childKeyObj.publicKey = childKey.getPublicKeyHex();   // Hexadecimal public key

            // Generate address based on derivationType
            childKeyObj.address = generateAddress(childKeyObj.publicKey, derivationType);

            // Initialize balance
            childKeyObj.balance = "0";

            // Add to the array
            childKeys[i - startIndex] = childKeyObj;
        }

        return childKeys;
    }
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a signed byte as its unsigned two-digit form, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) {
        HMac hmac = new HMac(new SHA512Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        byte[] result = new byte[64];
        hmac.doFinal(result, 0);
        return result;
    }

    /**
     * Treats the data as one big-endian unsigned number and converts it to alphabet.length()
     * digits. Null or empty input gives "".
     */
    private static String encodeBaseX(byte[] data, String alphabet) {
        if (data == null || data.length == 0) {
            return "";
        }

        // Count leading zeros
        int leadingZeros = 0;
        for (byte d : data) {
            if (d == 0) {
                leadingZeros++;
            } else {
                break;
            }
        }

        // Convert byte array to a BigInteger
        BigInteger bigInt = new BigInteger(1, data);
        // All-zero input returns a single alphabet[0], not one character per zero byte.
        if (bigInt.equals(BigInteger.ZERO)) {
            return String.valueOf(alphabet.charAt(0));
        }

        StringBuilder encoded = new StringBuilder();
        BigInteger base = BigInteger.valueOf(alphabet.length());
        BigInteger[] quotientAndRemainder;

        // Perform base conversion
        while (bigInt.compareTo(BigInteger.ZERO) > 0) {
            quotientAndRemainder = bigInt.divideAndRemainder(base);
            int modIndex = quotientAndRemainder[1].intValue();
            // Each remainder is inserted at the front, because the digits are produced least
            // significant first.
            encoded.insert(0, alphabet.charAt(modIndex));
            bigInt = quotientAndRemainder[0];
        }

        // Prepend the first alphabet character for each leading zero byte
        String result = encoded.toString();
        return String.valueOf(alphabet.charAt(0)).repeat(leadingZeros) + result;
    }

    static byte[] getDoubleSHA256Checksum(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash1 = digest.digest(data);
        // The second digest hashes the 32-byte first hash; calling digest resets the MessageDigest
        // between the two passes. Only the first 4 bytes of the result are kept.
        byte[] hash2 = digest.digest(hash1);
        byte[] checksum = new byte[4];
        System.arraycopy(hash2, 0, checksum, 0, 4);
        return checksum;
    }


    /**
     * For any type other than xpub, ypub or zpub, this returns the text "Address Error" rather
     * than throwing.
     */
    public String generateAddress(String publicKey, String derivationType) {
        if (derivationType.equalsIgnoreCase("xpub"))
            return pubKeytoP2PKH(publicKey);
        else if (derivationType.equalsIgnoreCase("ypub"))
            return pubKeytoP2SH(publicKey);
        else if (derivationType.equalsIgnoreCase("zpub"))
            return pubKeytoP2WPKH(publicKey);
        else
            return "Address Error";
    }

    // P2PKH Derivation
    private String pubKeytoP2PKH(String publicKey) {
        byte[] versionByte = new byte[1];
        versionByte[0] = 0x00;
        byte[] addressDecoded = new byte[25];

        byte[] pubKeyHash=gethash160(hexStringToByteArray(publicKey));
        byte[] versionedHash = new byte[pubKeyHash.length + versionByte.length];
        System.arraycopy(versionByte, 0, versionedHash, 0, versionByte.length);
        System.arraycopy(pubKeyHash, 0, versionedHash, versionByte.length, pubKeyHash.length);
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // The checksum covers the version byte plus the hash, which is the 21 bytes in
        // versionedHash.
        byte[] checksum = sha256.digest(sha256.digest(versionedHash));
        addressDecoded[0] = 0;
        System.arraycopy(pubKeyHash,0, addressDecoded,1, pubKeyHash.length);
        System.arraycopy(checksum, 0, addressDecoded, 21, 4);
        return encodeBaseX(addressDecoded, BASE58_ALPHABET);
    }

    // P2SH Derivation
    private String pubKeytoP2SH(String publicKey)  {
        try {
            // 1. Generate RIPEMD160(SHA256(publicKey))
            byte[] publicKeyBytes = hexStringToByteArray(publicKey);
            byte[] ripeMD160Hash = gethash160(publicKeyBytes);

            // 2. Create redeem script: OP_0 OP_PUSHBYTES_20 [ripeMD160Hash]
            // OP_0 = 0x00, OP_PUSHBYTES_20 = 0x14 (20 in hex)
            byte[] redeemScript = new byte[22];
            redeemScript[0] = 0x00;  // OP_0
            redeemScript[1] = 0x14;  // Push 20 bytes
            System.arraycopy(ripeMD160Hash, 0, redeemScript, 2, 20);

            // 3. Generate RIPEMD160(SHA256(redeemScript))
            byte[] scriptHash = gethash160(redeemScript);

            // 4. Add version byte (0x05 for P2SH)
            byte[] addressBytes = new byte[25];
            addressBytes[0] = 0x05;
            System.arraycopy(scriptHash, 0, addressBytes, 1, 20);

            // 5. Calculate checksum
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The checksum covers only the first 21 bytes: the version byte plus the script hash.
            byte[] versionedScriptHash = new byte[21];
            System.arraycopy(addressBytes, 0, versionedScriptHash, 0, 21);
            byte[] checksum = sha256.digest(sha256.digest(versionedScriptHash));

            // 6. Add first 4 bytes of checksum
            System.arraycopy(checksum, 0, addressBytes, 21, 4);

            // 7. Encode in Base58
            return encodeBaseX(addressBytes, BASE58_ALPHABET);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String pubKeytoP2WPKH(String publicKey) {
        byte[] pubKeyHash=gethash160(hexStringToByteArray(publicKey));
        // The witness version is 0 and the human-readable part is "bc". The 20-byte HASH160 is
        // passed as the program.
        Bech32Encoder bech32Encoder = new Bech32Encoder("bc", pubKeyHash, (byte)0x00);
        return bech32Encoder.getAddress();
    }

    // Helper methods used by all derivation functions

    private static byte[] hexStringToByteArray(String s) {
        if (s.length() == 0)
            return new byte[0];
        // Odd-length input gets a leading "0", so "abc" is read as "0abc", which is 2 bytes.
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a character that is not hex, and that value gets
            // folded silently into the byte.
            int byte1 = Character.digit(s.charAt(i), 16);
            int byte2 = Character.digit(s.charAt(i + 1), 16);
            data[i / 2] = (byte) ((byte1 << 4) + byte2);
        }
        return data;
    }
    /**
     * Computes RIPEMD-160 of the SHA-256 digest, which is 20 bytes. Returns null only if SHA-256
     * is unavailable.
     */
    private static byte[] gethash160(byte[] input) {
        try {
            // SHA-256 hash first
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] sha256Hash = sha256.digest(input);

            // Then RIPEMD-160 hash
            Digest ripemd160 = new RIPEMD160Digest();
            ripemd160.update(sha256Hash, 0, sha256Hash.length);
            byte[] hash160 = new byte[ripemd160.getDigestSize()];
            ripemd160.doFinal(hash160, 0);

            return hash160;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

}
