/*
 * Drives the real window from WalletView.main the way a user does, by finding components by their
 * label or button text. Every read and click goes through invokeAndWait on the event thread. A
 * click that opens a modal dialog is queued with invokeLater instead; the test then polls for the
 * showing dialog, reads or answers it, and disposes it. Each test gets a fresh window and a
 * temporary directory for exports; balance lookups go to the server started by ElectrumStandIn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatLightLaf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs, run as a user runs them: the real window from WalletView.main, driven on the event thread. */
class WalletViewTest {
    /**
     * The same mnemonic as WalletKeyFunctionsTest, so published values can be compared with the
     * table.
     */
    static final String SEED = WalletKeyFunctionsTest.SEED;
    /**
     * The window opened for the current test, disposed after it.
     */
    Frame frame;
    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        ElectrumStandIn.start();
    }

    @BeforeEach
    void startProgram() throws Exception {
        get(() -> { // as in a new JVM, so that a start without FlatLaf shows
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            return null;
        });
        WalletView.main(new String[0]);
        // Windows of earlier tests are disposed and no longer showing, so the first showing frame
        // is this test's window.
        frame = get(() -> List.of(Frame.getFrames()).stream().filter(Frame::isShowing).findFirst().orElseThrow());
    }

    @AfterEach
    void closeWindow() throws Exception {
        run(frame::dispose);
    }

    @Test
    void startOpensTheWindowInTheFlatLafLightLook() {
        assertEquals("Wallet Key Generator", frame.getTitle());
        assertInstanceOf(FlatLightLaf.class, UIManager.getLookAndFeel());
    }

    @Test
    void calculateShowsTheKeysAndTheFirstBatch() throws Exception {
        calculate(SEED);
        String output = get(() -> beside("Derived Root Keys:", JTextArea.class).getText());
        assertTrue(output.contains("Seed: 5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc19a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4"), output);
        assertTrue(output.contains("Master Chain Code: ") && output.contains("Master Private Key: ") && output.contains("Master Public Key: "), output);
        assertTrue(output.contains("xprv9s21ZrQH143K3GJpoapnV8SFfukcVBSfeCficPSGfubmSFDxo1kuHnLisriDvSnRRuL2Qrg5ggqHKNVpxR86QEC8w35uxmGoggxtQTPvfUu"), output);
        assertTrue(output.contains("zpub6rFR7y4Q2AijBEqTUquhVz398htDFrtymD9xYYfG1m4wAcvPhXNfE3EfH1r1ADqtfSdVCToUG868RvUUkgDKf31mGDtKsAYz2oz2AGutZYs"), output);
        JTable table = beside("Child Keys:", JTable.class);
        // The first batch after calculating holds 10 rows, children 0 to 9.
        assertEquals(10, get(table::getRowCount));
        for (int row = 0; row < 10; row++) {
            assertEquals(row, cell(row, 0));
            assertTrue(((String) cell(row, 2)).startsWith("1"));
            // With balance checking off, the balance column holds "Disabled" instead of an amount.
            assertEquals("Disabled", cell(row, 3));
        }
        assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", cell(0, 2));
    }

    @Test
    void calculateRefusesAnEmptyOrWrongLengthSeedPhrase() throws Exception {
        // Queued with invokeLater because the modal message would block invokeAndWait until it
        // closed.
        later(() -> button("Calculate Root Keys").doClick());
        assertEquals("Seed phrase is empty.", closeMessage());
        later(() -> {
            // Dropping the last word leaves 11 words, which the message must report.
            beside("Enter Seed Phrase:", JTextArea.class).setText(SEED.substring(0, SEED.lastIndexOf(' ')));
            button("Calculate Root Keys").doClick();
        });
        assertTrue(closeMessage().contains("Current count: 11"));
        // A refused phrase must leave the table empty and the next-batch button disabled.
        assertEquals(0, get(beside("Child Keys:", JTable.class)::getRowCount));
        assertFalse(get(button("Load Next Batch")::isEnabled));
    }

    @Test
    void loadNextBatchContinuesAndRestartsWhenTheTypeChanges() throws Exception {
        calculate(SEED);
        run(() -> {
            // With a batch size of 5, the next batch adds children 10 to 14 after the first ten,
            // making 15 rows.
            beside("Batch Size:", JSpinner.class).setValue(5);
            button("Load Next Batch").doClick();
        });
        JTable table = beside("Child Keys:", JTable.class);
        assertEquals(15, get(table::getRowCount));
        assertEquals(10, cell(10, 0));
        assertEquals(14, cell(14, 0));
        // Index 2 selects the type whose child 0 has the bc1q address checked below; changing the
        // type empties the table.
        run(() -> beside("Derivation Type:", JComboBox.class).setSelectedIndex(2));
        assertEquals(0, get(table::getRowCount));
        run(() -> button("Load Next Batch").doClick());
        // The batch size is still 5, so after the type change numbering restarts at 0 with five
        // rows.
        assertEquals(5, get(table::getRowCount));
        assertEquals(0, cell(0, 0));
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", cell(0, 2));
    }

    @Test
    void balanceCheckingShowsTheServersAmounts() throws Exception {
        // Enabled before calculating, so the first batch already fetches balances.
        run(() -> button("Enable Balance Checking").doClick());
        calculate(SEED);
        assertEquals("0.01500000 BTC (conf) / 0.00002500 BTC (unconf)", cell(0, 3));
        assertEquals("0.00000000 BTC (conf) / 0.00000000 BTC (unconf)", cell(1, 3));
    }

    @Test
    void exportsWriteTheSelectedOrAllRows() throws Exception {
        // Exporting before any calculation must give the no-rows message, not a file dialog.
        later(() -> button("Export All to .csv").doClick());
        assertEquals("No rows to export.", closeMessage());
        calculate(SEED);
        later(() -> button("Export Selected to .csv").doClick());
        assertEquals("No rows selected to export.", closeMessage());

        JTable table = beside("Child Keys:", JTable.class);
        File selected = dir.resolve("selected.csv").toFile();
        later(() -> {
            // Rows 2 and 5 are selected, so the file holds a header plus two lines, the second
            // being child 5.
            table.setRowSelectionInterval(2, 2);
            table.addRowSelectionInterval(5, 5);
            button("Export Selected to .csv").doClick();
        });
        saveAs(selected);
        assertEquals("Selected rows exported successfully!", closeMessage());
        List<String> lines = Files.readAllLines(selected.toPath());
        assertEquals("#,Private Key,Public Key,Address,Balance", lines.get(0));
        assertEquals(3, lines.size());
        // Child 5 is derived again to build the exact expected CSV line.
        WalletKeyFunctions.ChildKey child = new WalletKeyFunctions().deriveChildKeys(SEED, "", "xpub", 5, 6)[0];
        assertEquals("5," + child.privateKey + "," + child.publicKey + "," + child.address + ",Disabled", lines.get(2));

        File all = dir.resolve("all.csv").toFile();
        later(() -> button("Export All to .csv").doClick());
        saveAs(all);
        assertEquals("All rows exported successfully!", closeMessage());
        lines = Files.readAllLines(all.toPath());
        assertEquals(11, lines.size());
        assertEquals("#,Private Key,Public Key,Address,Balance", lines.get(0));
        assertTrue(lines.get(10).startsWith("9,"));
    }

    @Test
    void clearEmptiesEverythingAndDisablesLoadNextBatch() throws Exception {
        // A passphrase is set so that Clear must empty this field too.
        run(() -> beside("Enter Passphrase (optional):", JTextField.class).setText("TREZOR"));
        calculate(SEED);
        run(() -> button("Clear").doClick());
        assertEquals("", get(beside("Enter Seed Phrase:", JTextArea.class)::getText));
        assertEquals("", get(beside("Enter Passphrase (optional):", JTextField.class)::getText));
        assertEquals("", get(beside("Derived Root Keys:", JTextArea.class)::getText));
        assertEquals(0, get(beside("Child Keys:", JTable.class)::getRowCount));
        assertFalse(get(button("Load Next Batch")::isEnabled));
    }

    /**
     * Uses invokeAndWait, so it fits only inputs that open no dialog; the table is filled once it
     * returns.
     */
    void calculate(String seedPhrase) throws Exception {
        run(() -> {
            beside("Enter Seed Phrase:", JTextArea.class).setText(seedPhrase);
            button("Calculate Root Keys").doClick();
        });
    }

    Object cell(int row, int column) throws Exception {
        return get(() -> beside("Child Keys:", JTable.class).getValueAt(row, column));
    }

    AbstractButton button(String text) {
        return find(frame, AbstractButton.class, text);
    }

    /** The first component of the type in the panel that holds the label. */
    <T extends Component> T beside(String label, Class<T> type) {
        // The label's parent panel is searched, so the label and its field must share a direct
        // parent.
        return find(find(frame, JLabel.class, label).getParent(), type, null);
    }

    /** The first component of the type, with the text when one is given, below the container. */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            // A text is only compared for JLabel and AbstractButton; another type with a text
            // given fails with ClassCastException.
            if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel l ? l.getText() : ((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // The search is depth-first in component order, so the first match in that order wins.
            T found = c instanceof Container inner ? find(inner, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the modal dialog that the program shows. */
    static JDialog showingDialog() throws Exception {
        // Polls up to 200 times, 50 ms apart, giving the dialog about ten seconds to appear.
        for (int i = 0; i < 200; i++) {
            // The window list is read on the event thread; a modal dialog's own event loop keeps
            // handling these calls while it is open.
            JDialog dialog = get(() -> (JDialog) List.of(Window.getWindows()).stream()
                    .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showed");
    }

    static String closeMessage() throws Exception {
        JDialog dialog = showingDialog();
        // The message is read from the JOptionPane inside the dialog; String.valueOf also covers a
        // non-string message.
        String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
        run(dialog::dispose);
        run(() -> { }); // the program goes on past its dialog before this runs
        return message;
    }

    static void saveAs(File file) throws Exception {
        JFileChooser chooser = find(showingDialog(), JFileChooser.class, null);
        run(() -> {
            // Approving closes the chooser as if the user pressed Save, so the program goes on to
            // write the file.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** For a press that opens a modal dialog: the event thread stays in the dialog until the test closes it. */
    static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    static void run(Runnable action) throws Exception {
        // Must not be called on the event thread, where invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait(action);
    }

    static <T> T get(Callable<T> read) throws Exception {
        // Carries the value from the event thread back to the calling thread.
        AtomicReference<T> value = new AtomicReference<>();
        run(() -> {
            try {
                value.set(read.call());
            } catch (Exception e) {
                // Checked exceptions are wrapped, so invokeAndWait reports them as the cause of an
                // InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        return value.get();
    }
}
