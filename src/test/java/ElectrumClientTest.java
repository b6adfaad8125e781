/*
 * Checks ElectrumClient.getBalances end to end against the local Electrum server that
 * ElectrumStandIn starts before any test runs. Addresses are derived with WalletKeyFunctions,
 * looked up in one batch, and the formatted confirmed and unconfirmed strings must match the
 * amounts in the server's ledger. Other tests check that addresses are refused by message prefix,
 * and that a server certificate naming another host fails with a CertificateException at the
 * bottom of the cause chain.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.Digest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The balance job through ElectrumClient, against the stand-in in stubs/ and its ledger.txt. */
class ElectrumClientTest {
    /**
     * The server is started once per JVM, so this class and WalletViewTest share it whichever runs
     * first.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        ElectrumStandIn.start();
    }

    @Test
    void derivedAddressesOfAllThreeTypesGetTheirLedgerBalances() throws Exception {
        WalletKeyFunctions keyFunctions = new WalletKeyFunctions();
        // The first receive address under the xpub path, child 0 of the range 0 to 1.
        String p2pkh = keyFunctions.deriveChildKeys(WalletKeyFunctionsTest.SEED, "", "xpub", 0, 1)[0].address;
        // Child 1 has no ledger entry, so it must come back with all-zero amounts rather than be
        // missing from the map.
        String unfunded = keyFunctions.deriveChildKeys(WalletKeyFunctionsTest.SEED, "", "xpub", 1, 2)[0].address;
        String p2sh = keyFunctions.deriveChildKeys(WalletKeyFunctionsTest.SEED, "", "ypub", 0, 1)[0].address;
        WalletKeyFunctions.ChildKey[] p2wpkh = keyFunctions.deriveChildKeys(WalletKeyFunctionsTest.SEED, "", "zpub", 0, 2);

        // Five addresses of three kinds go out in one call; the map is keyed by the address
        // strings as given.
        Map<String, String> balances = ElectrumClient.getBalances(List.of(p2pkh, unfunded, p2sh, p2wpkh[0].address, p2wpkh[1].address));

        // Amounts are shown with eight decimals, so 1,500,000 satoshis appears as 0.01500000.
        assertEquals("0.01500000 BTC (conf) / 0.00002500 BTC (unconf)", balances.get(p2pkh));
        assertEquals("0.00000000 BTC (conf) / 0.00000000 BTC (unconf)", balances.get(unfunded));
        assertEquals("0.00300000 BTC (conf) / 0.00000000 BTC (unconf)", balances.get(p2sh));
        assertEquals("1.00000000 BTC (conf) / 0.00000000 BTC (unconf)", balances.get(p2wpkh[0].address));
        assertEquals("0.00000000 BTC (conf) / 0.00007000 BTC (unconf)", balances.get(p2wpkh[1].address));
    }

    @Test
    void aWitnessVersionOneAddressIsLookedUpByItsOpcodeScript() throws Exception {
        // The amount expected below comes from a ledger entry for this address's output script.
        String p2tr = "bc1p5cyxnuxmeuwuvkwfem96lqzszd02n6xdcjrs20cac6yqjjwudpxqkedrcr";
        assertEquals("0.00040000 BTC (conf) / 0.00000000 BTC (unconf)", ElectrumClient.getBalances(List.of(p2tr)).get(p2tr));
    }

    @Test
    void addressesOfUnknownTypeOrWithABadChecksumFail() {
        // The second address differs only in its last character from the zpub child-0 address in
        // WalletKeyFunctionsTest, yet it must still be refused with the unknown-type message.
        for (String address : new String[]{"2N1LGaGg836mqSQqiuUBLfcyGBhyZbremDX", "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyq"}) {
            Exception e = assertThrows(IllegalArgumentException.class, () -> ElectrumClient.getBalances(List.of(address)));
            assertTrue(e.getMessage().startsWith("Unknown address type"), e.getMessage());
        }
        // One character changed inside the hash of m/44'/0'/0'/0/0's address
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> ElectrumClient.getBalances(List.of("1LqBHSKuX5yYUonjxT5qGfpUsXKYYWeabA")));
        // Both failures are IllegalArgumentException, so the message prefix is what tells the
        // checksum case apart.
        assertTrue(e.getMessage().startsWith("Invalid checksum"), e.getMessage());
    }

    @Test
    void aServerWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        // A client class of its own, read while electrum.host is an address the stand-in's certificate (CN=localhost) doesn't name
        String host = System.setProperty("electrum.host", "127.0.0.1");
        // The three code sources give the new loader ElectrumClient, org.json and Bouncy Castle,
        // with no other application classes.
        URL[] classPath = {ElectrumClient.class.getProtectionDomain().getCodeSource().getLocation(),
                JSONObject.class.getProtectionDomain().getCodeSource().getLocation(),
                Digest.class.getProtectionDomain().getCodeSource().getLocation()};
        // With the platform loader as parent, the test's own copy of ElectrumClient can't be found
        // by delegation, so this loader defines the class anew under the changed property.
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            // The method is reached by reflection because the loaded class is a different class
            // from the statically imported ElectrumClient.
            Method getBalances = loader.loadClass("ElectrumClient").getMethod("getBalances", List.class);
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> getBalances.invoke(null, List.of("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA")));
            // The handshake's refusal reaches the caller as the cause of the first read's failure
            Throwable cause = e.getCause();
            // The cause chain is walked to its end, because the depth at which the certificate
            // error sits isn't fixed.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertInstanceOf(CertificateException.class, cause);
        } finally {
            // The host saved above is put back, so that later tests in this JVM reach the server
            // as localhost again.
            System.setProperty("electrum.host", host);
        }
    }
}
