/*
 * Checks WalletKeyFunctions against the well-known BIP39 mnemonic and its published results. It
 * covers root keys with and without a passphrase, account-level extended public keys, and child
 * addresses for the xpub, ypub and zpub types. It also checks child numbering over a requested
 * range and refusal of an unknown type. A final test hashes a child's public key itself and checks
 * that Bech32Encoder decodes the zpub address to that program, and that one changed character
 * breaks the checksum.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

import org.junit.jupiter.api.Test;

/** The key derivation jobs, through WalletKeyFunctions as WalletView calls it (BIP test vectors). */
class WalletKeyFunctionsTest {
    /**
     * The standard twelve-word test mnemonic; the other test classes use this same field.
     */
    static final String SEED = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    final WalletKeyFunctions keyFunctions = new WalletKeyFunctions();

    @Test
    void rootKeysMatchPublishedVectors() throws Exception {
        // The root extended private key for an empty passphrase.
        assertEquals("xprv9s21ZrQH143K3GJpoapnV8SFfukcVBSfeCficPSGfubmSFDxo1kuHnLisriDvSnRRuL2Qrg5ggqHKNVpxR86QEC8w35uxmGoggxtQTPvfUu",
                keyFunctions.deriveRootKeys(SEED, "").xpriv);
        // With the passphrase TREZOR the seed changes, so this checks that the passphrase enters
        // seed stretching.
        assertEquals("c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
                keyFunctions.deriveRootKeys(SEED, "TREZOR").seedHex);
    }

    @Test
    void accountLevelKeysMatchPublishedVectors() throws Exception {
        WalletKeyFunctions.WalletKeys account = keyFunctions.deriveAllAccountLevelKeys(SEED, "");
        assertEquals("zpub6rFR7y4Q2AijBEqTUquhVz398htDFrtymD9xYYfG1m4wAcvPhXNfE3EfH1r1ADqtfSdVCToUG868RvUUkgDKf31mGDtKsAYz2oz2AGutZYs", account.zpub);
        assertEquals("xpub6BosfCnifzxcFwrSzQiqu2DBVTshkCXacvNsWGYJVVhhawA7d4R5WSWGFNbi8Aw6ZRc1brxMyWMzG3DSSSSoekkudhUd9yLb6qx39T9nMdj", account.xpub);
    }

    @Test
    void childKeysGiveThePublishedAddressOfEachType() {
        // For one type, the range 0 to 1 yields a single child, number 0.
        assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", keyFunctions.deriveChildKeys(SEED, "", "xpub", 0, 1)[0].address);
        assertEquals("37VucYSaXLCAsxYyAPfbSi9eh4iEcbShgf", keyFunctions.deriveChildKeys(SEED, "", "ypub", 0, 1)[0].address);
        // A range of 0 to 2 yields children 0 and 1, in that order.
        WalletKeyFunctions.ChildKey[] zpub = keyFunctions.deriveChildKeys(SEED, "", "zpub", 0, 2);
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", zpub[0].address);
        assertEquals("bc1qnjg0jd8228aq7egyzacy8cys3knf9xvrerkf9g", zpub[1].address);
    }

    @Test
    void childNumbersFollowTheRequestedRange() {
        // The end is exclusive: 10 to 15 gives five children, numbered 10 to 14.
        WalletKeyFunctions.ChildKey[] children = keyFunctions.deriveChildKeys(SEED, "", "xpub", 10, 15);
        assertArrayEquals(new int[]{10, 11, 12, 13, 14}, Arrays.stream(children).mapToInt(c -> c.childNumber).toArray());
    }

    @Test
    void unknownDerivationTypeThrows() {
        // Only the type names used here are accepted, so "wpub" must be refused.
        assertThrows(IllegalArgumentException.class, () -> keyFunctions.deriveChildKeys(SEED, "", "wpub", 0, 1));
    }

    @Test
    void bech32AddressDecodesToItsProgramAndRejectsAChangedCharacter() throws Exception {
        WalletKeyFunctions.ChildKey child = keyFunctions.deriveChildKeys(SEED, "", "zpub", 0, 1)[0];
        // BigInteger turns the hex back into bytes. Those bytes match the key's own bytes only
        // while its first byte is nonzero and below 0x80; otherwise a sign byte is added or
        // leading zeros are dropped.
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(new BigInteger(child.publicKey, 16).toByteArray());
        RIPEMD160Digest ripemd160 = new RIPEMD160Digest();
        ripemd160.update(sha256, 0, sha256.length);
        // RIPEMD-160 of the SHA-256 digest is 20 bytes, the length of a version-0 key-hash
        // program.
        byte[] program = new byte[20];
        ripemd160.doFinal(program, 0);

        Bech32Encoder decoded = new Bech32Encoder(child.address);
        // The decoded witness version must be 0 for a zpub address.
        assertEquals(0, decoded.getVersion());
        assertArrayEquals(program, decoded.getWitnessProgram());

        // Index 10 falls in the data part after "bc1q"; it is swapped between 'q' and 'p' so the
        // character always differs.
        String changed = child.address.substring(0, 10) + (child.address.charAt(10) == 'q' ? 'p' : 'q') + child.address.substring(11);
        // The decoder must reject the altered address by its checksum, with this exact message.
        assertEquals("Checksum error.", assertThrows(IllegalArgumentException.class, () -> new Bech32Encoder(changed)).getMessage());
    }
}
