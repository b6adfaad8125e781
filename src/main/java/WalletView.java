/*
 * A Swing window that takes a seed phrase and an optional passphrase, shows root and account-level
 * keys derived from them, and lists child keys in a table in batches. Pressing Calculate checks
 * the input, stores a snapshot of it in fields, resets the child list, prints the keyFunctions
 * results, and then loads the first batch. Each later batch reuses that snapshot and continues
 * from nextChildIndex. Balances are optionally filled in from ElectrumClient. The clear paths
 * reset the table, derivedChildren and the index together, and both CSV exports read their values
 * back from the table.
 */
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class WalletView extends JFrame {
    /**
     * One shared instance serves every derivation call: root keys, account-level keys and each
     * child batch.
     */
    private final WalletKeyFunctions keyFunctions = new WalletKeyFunctions();
    /**
     * Start of the next batch. Each successful batch advances it by the batch size, and
     * clearChildren or clearFields reset it to 0.
     */
    private int nextChildIndex = 0; // index of the next child key to derive

    // Components
    private JTextArea seedPhraseTextArea;
    private JTextField passphraseField;
    private JButton calculateButton;
    private JButton clearButton;
    private JButton loadNextBatchButton;
    private JTextArea outputTextArea;
    private JTable childKeysTable;
    private DefaultTableModel childKeysTableModel;
    private JComboBox<String> derivationSelector;
    private JCheckBox balanceCheckBox;
    private JSpinner batchSizeSpinner;

    /**
     * Holds every ChildKey added to the table, in the same order as the rows, and is cleared
     * whenever the rows are cleared.
     */
    private List<WalletKeyFunctions.ChildKey> derivedChildren = new ArrayList<>();
    private int currentBatch = 0;

    /**
     * These four fields are a snapshot taken when Calculate runs, so later batches use the seed
     * and passphrase from that moment, not whatever is now typed in the fields.
     */
    private String seedPhrase;
    private String passphrase;
    private String derivationType;
    private boolean checkBalance;


    public WalletView() {
        super("Wallet Key Generator");

        // Main panel with vertical layout
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // * Input 
        JPanel seedPanel = new JPanel();
        seedPanel.setLayout(new BorderLayout(5, 5));
        JLabel seedLabel = new JLabel("Enter Seed Phrase:");
        seedPhraseTextArea = new JTextArea(3, 50);
        seedPhraseTextArea.setLineWrap(true);
        seedPhraseTextArea.setWrapStyleWord(true);
        seedPhraseTextArea.setBorder(new EmptyBorder(5, 5, 5, 5));
        JScrollPane seedScroll = new JScrollPane(seedPhraseTextArea);
        seedPanel.add(seedLabel, BorderLayout.NORTH);
        seedPanel.add(seedScroll, BorderLayout.CENTER);

        JPanel passphrasePanel = new JPanel();
        passphrasePanel.setLayout(new BorderLayout(5, 5));
        JLabel passphraseLabel = new JLabel("Enter Passphrase (optional):");
        passphraseField = new JTextField(50);
        passphraseField.setBorder(new EmptyBorder(5, 5, 5, 5));
        passphrasePanel.add(passphraseLabel, BorderLayout.NORTH);
        passphrasePanel.add(passphraseField, BorderLayout.CENTER);

        // ! Derivation Selector and Batch Size Spinner and Check Balance Checkbox 
        JPanel selectorPanel = new JPanel();
        selectorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel derivationLabel = new JLabel("Derivation Type:");
        // Derivation selector with the longer text for each option
        derivationSelector = new JComboBox<>(new String[]{
            "xpub: BIP 44 m/44'/0'/0'/0",
            "ypub BIP 49 m/49'/0'/0'/0",
            "zpub BIP 84 m/84'/0'/0'/0"
        });
        JLabel batchLabel = new JLabel("Batch Size:");
        // Starts at 10, with a minimum of 5, a maximum of 20 and steps of 5, so the only values
        // the arrows reach are 5, 10, 15 and 20.
        batchSizeSpinner = new JSpinner(new SpinnerNumberModel(10, 5, 20, 5));
        balanceCheckBox = new JCheckBox("Enable Balance Checking");
        selectorPanel.add(derivationLabel);
        selectorPanel.add(derivationSelector);
        selectorPanel.add(batchLabel);
        selectorPanel.add(batchSizeSpinner);
        selectorPanel.add(balanceCheckBox);

        // * Buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        calculateButton = new JButton("Calculate Root Keys");
        clearButton = new JButton("Clear");
        loadNextBatchButton = new JButton("Load Next Batch");
        // Stays disabled until a root derivation succeeds, because loadNextBatch depends on the
        // seed snapshot set by Calculate.
        loadNextBatchButton.setEnabled(false);

        buttonPanel.add(calculateButton);
        buttonPanel.add(loadNextBatchButton);
        buttonPanel.add(clearButton);

        // ! Output (Derived Elements)
        JPanel outputPanel = new JPanel();
        outputPanel.setLayout(new BorderLayout(5, 5));
        JLabel outputLabel = new JLabel("Derived Root Keys:");
        outputTextArea = new JTextArea(6, 50);
        outputTextArea.setEditable(false);
        outputTextArea.setBorder(new EmptyBorder(5, 5, 5, 5));
        JScrollPane outputScroll = new JScrollPane(outputTextArea);
        outputPanel.add(outputLabel, BorderLayout.NORTH);
        outputPanel.add(outputScroll, BorderLayout.CENTER);

        // Table for child keys
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(5, 5));
        JLabel childLabel = new JLabel("Child Keys:");
        String[] columnNames = {"#", "Keys: Private (top) / Public (bottom)", "Address", "Balance"};
        childKeysTableModel = new DefaultTableModel(columnNames, 0);
        childKeysTable = new JTable(childKeysTableModel);

        // Set custom renderer for column 1 to support multi-line text
        childKeysTable.getColumnModel().getColumn(1).setCellRenderer(new MultiLineTableCellRenderer());

        // Widen the columns
        TableColumnModel columnModel = childKeysTable.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(25);  // "#" column width
        columnModel.getColumn(1).setPreferredWidth(500); // Keys column width
        columnModel.getColumn(2).setPreferredWidth(300); // Address column width
        columnModel.getColumn(3).setPreferredWidth(300); // Balance column width

        JScrollPane tableScrollPane = new JScrollPane(childKeysTable);
        tablePanel.add(childLabel, BorderLayout.NORTH);
        tablePanel.add(tableScrollPane, BorderLayout.CENTER);

        // Panel for childkeys exporting
        JPanel exportPanel = new JPanel();
        exportPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton exportSelectedCSVButton = new JButton("Export Selected to .csv");
        JButton exportAllCSVButton = new JButton("Export All to .csv");
        exportPanel.add(exportSelectedCSVButton);
        exportPanel.add(exportAllCSVButton);
        
        // Adding subpanels to main panel
        mainPanel.add(seedPanel);
        mainPanel.add(passphrasePanel);
        mainPanel.add(selectorPanel);
        mainPanel.add(buttonPanel);
        mainPanel.add(outputPanel);
        mainPanel.add(tablePanel);
        mainPanel.add(exportPanel);

        add(mainPanel);

        // Event handlers
        calculateButton.addActionListener(this::onCalculateRootKeys);
        clearButton.addActionListener(e -> clearFields());
        loadNextBatchButton.addActionListener(e -> loadNextBatch());
        // Changing the derivation type empties the table and sets the index back to 0. Because
        // loadNextBatch reads the selector again, the next batch restarts at child 0 under the new
        // type, using the stored seed snapshot.
        derivationSelector.addActionListener(e -> clearChildren());
        // Keeps checkBalance in step with the box, so later batches follow the current choice
        // without pressing Calculate again.
        balanceCheckBox.addActionListener(e -> changeBalanceChecking());
        exportSelectedCSVButton.addActionListener(e -> exportSelectedToCSV());
        exportAllCSVButton.addActionListener(e -> exportAllToCSV());

        setSize(1200, 800);
        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void onCalculateRootKeys(ActionEvent e) {
        seedPhrase = seedPhraseTextArea.getText().trim();
        passphrase = passphraseField.getText().trim();
        // All three options begin with a four-letter prefix, so substring(0,4) gives "xpub",
        // "ypub" or "zpub". For example, "ypub BIP 49 m/49'/0'/0'/0" becomes "ypub", even though
        // it has no colon.
        derivationType = ((String) derivationSelector.getSelectedItem()).substring(0,4);
        checkBalance = balanceCheckBox.isSelected();

        // Input validation
        if (seedPhrase.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Seed phrase is empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The text was already trimmed, and splitting on runs of whitespace means extra spaces or
        // newlines between words never produce empty entries. For example, "a  b\nc" gives 3
        // words.
        String[] words = seedPhrase.split("\\s+");
        int wordCount = words.length;
        if (!(wordCount == 12 || wordCount == 15 || wordCount == 18 || wordCount == 21 || wordCount == 24)) {
            JOptionPane.showMessageDialog(this,
                    "Invalid seed phrase length.\nSeed phrase must have 12, 15, 18, 21, or 24 words.\nCurrent count: " + wordCount,
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        outputTextArea.setText("");
        // A new calculation drops earlier child rows and sets the index back to 0, so children
        // from a different seed are never mixed into the table.
        clearChildren();

        try {
            // Derive Bitcoin root keys from seed phrase and passphrase
            WalletKeyFunctions.WalletKeys derivedRootKeys = keyFunctions.deriveRootKeys(seedPhrase, passphrase);
            outputTextArea.append("Derivation Elements: \n");
            outputTextArea.append("Seed: " + derivedRootKeys.seedHex+"\n");
            outputTextArea.append("Master Chain Code: " + derivedRootKeys.masterChainCode+"\n");
            outputTextArea.append("Master Private Key: " + derivedRootKeys.masterPrivateKey + "\n");
            outputTextArea.append("Master Public Key: " + derivedRootKeys.masterPublicKey+"\n");          
            outputTextArea.append("\nBitcoin Root Keys: \n");
            outputTextArea.append(derivedRootKeys.xpriv + "\n");
            outputTextArea.append(derivedRootKeys.xpub + "\n");
            outputTextArea.append(derivedRootKeys.ypriv + "\n");
            outputTextArea.append(derivedRootKeys.ypub + "\n");
            outputTextArea.append(derivedRootKeys.zpriv + "\n");
            outputTextArea.append(derivedRootKeys.zpub + "\n");

            // Derive account level keys for all standard derivations
            WalletKeyFunctions.WalletKeys accountLevelKeys = keyFunctions.deriveAllAccountLevelKeys(seedPhrase, passphrase);
            outputTextArea.append("\nBitcoin Account Level Keys: \n");
            outputTextArea.append(accountLevelKeys.xpub+"\n");
            outputTextArea.append(accountLevelKeys.ypub+"\n");
            outputTextArea.append(accountLevelKeys.zpub+"\n");

            // Appending moves the caret to the end, and putting it back at 0 scrolls the output
            // area to the top of the new text.
            outputTextArea.setCaretPosition(0);

            loadNextBatchButton.setEnabled(true);
        } catch(Exception ex) {
            outputTextArea.append("Error: " + ex.getMessage() + "\n");
            // Any failure from either derivation leaves the button disabled and returns before
            // loading a batch, so no children are derived from a bad snapshot.
            loadNextBatchButton.setEnabled(false);
            return;
        }

        // Load the first batch of child keys
        loadNextBatch();
    }

    private void loadNextBatch() {
        // The type is read from the selector again here, not taken from the Calculate snapshot, so
        // each batch uses whichever option is currently shown.
        derivationType = ((String) derivationSelector.getSelectedItem()).substring(0,4);

        try {
            // Retrieve the batch size from the spinner
            int batchSize = (int) batchSizeSpinner.getValue();
            // With nextChildIndex 10 and a batch size of 10, this requests from 10 to 20, and the
            // index becomes 20 only after the rows are added.
            int from = nextChildIndex;
            int to = nextChildIndex + batchSize;
            WalletKeyFunctions.ChildKey[] children = keyFunctions.deriveChildKeys(seedPhrase, passphrase, derivationType, from, to);

            // If checking balance, fetch it for each child key.
            if (checkBalance) {
                // Build a list of addresses
                List<String> addresses = new ArrayList<>();
                for (int i = 0; i < children.length; i++) {
                    addresses.add(children[i].address);
                }
                // Balances are looked up by address in one call for the whole batch.
                Map<String, String> balanceMap = ElectrumClient.getBalances(addresses);
                // Assign balance from the map to each child key
                for (WalletKeyFunctions.ChildKey childKey : children) {
                    String bal = balanceMap.get(childKey.address);
                    // An address with no entry in the returned map is shown with a balance of "0".
                    if (bal != null) {
                        childKey.balance = bal;
                    } else {
                        childKey.balance = "0";
                    }
                }
            } else {
                // If disabled explicitly state "Disabled"
                for (WalletKeyFunctions.ChildKey childKey : children) {
                    // With checking turned off, the cell shows the word "Disabled", so it can't be
                    // mistaken for a zero balance.
                    childKey.balance = "Disabled";
                }
            }

            // Append new rows into the table using keys and balance.
            for (WalletKeyFunctions.ChildKey child : children) {
                derivedChildren.add(child);
                String cellKeys = child.privateKey + "\n" + child.publicKey;
                // The keys cell joins the private key, a newline and the public key. The CSV
                // exports split this cell back on that first newline.
                childKeysTableModel.addRow(new Object[]{ child.childNumber, cellKeys, child.address, child.balance });
            }
            // If anything above throws, the index is not advanced, so the next press of Load Next
            // Batch asks for the same range again.
            nextChildIndex = to;
        } catch(Exception ex) {
            outputTextArea.append("Error: " + ex.getMessage() + "\n");
        }

        // Runs even after an error, so row heights stay in step with whatever rows the table
        // holds.
        adjustRowHeights();

        // Scroll the table to the bottom.
        SwingUtilities.invokeLater(() -> {
            JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, childKeysTable);
            if (scrollPane != null) {
                JScrollBar vertical = scrollPane.getVerticalScrollBar();
                vertical.setValue(vertical.getMaximum());
            }
        });
    }

    private void adjustRowHeights() {
        for (int row = 0; row < childKeysTable.getRowCount(); row++) {
            // Rows start at a height of 1, and each one grows to the tallest preferred height
            // among its rendered cells.
            int maxHeight = 1;
            for (int col = 0; col < childKeysTable.getColumnCount(); col++) {
                TableCellRenderer renderer = childKeysTable.getCellRenderer(row, col);
                // For column 1, prepareRenderer calls MultiLineTableCellRenderer, which sets a
                // two-line row height itself. The setRowHeight after this loop then applies the
                // maximum found across all columns.
                Component comp = childKeysTable.prepareRenderer(renderer, row, col);
                maxHeight = Math.max(maxHeight, comp.getPreferredSize().height);
            }
            childKeysTable.setRowHeight(row, maxHeight);
        }
    }

    private void clearChildren() {
        childKeysTableModel.setRowCount(0);
        derivedChildren.clear();
        currentBatch = 0;
        nextChildIndex = 0;
    }

    private void clearFields() {
        seedPhraseTextArea.setText("");
        passphraseField.setText("");
        outputTextArea.setText("");
        childKeysTableModel.setRowCount(0);
        derivedChildren.clear();
        currentBatch = 0;
        nextChildIndex = 0;
        // Unlike clearChildren, this also clears the inputs and disables the batch button, so
        // Calculate must run again before more children can be loaded.
        loadNextBatchButton.setEnabled(false);
    }

    private void changeBalanceChecking() {
        if(balanceCheckBox.isSelected()) {
            checkBalance = true;
        } else {
            checkBalance = false;
        }
    }

    // Export Selected child keys to CSV
    private void exportSelectedToCSV() {
        // The rows are written in the order of this index array, and an empty selection returns
        // before any file dialog is shown.
        int[] selectedRows = childKeysTable.getSelectedRows();
        if (selectedRows.length == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected to export.", "Export Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Selected Rows as CSV");
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // Opening the PrintWriter creates the chosen file or truncates an existing one. A
            // failure to open or write is caught below and shown in an error dialog.
            try (PrintWriter pw = new PrintWriter(file)) {
                // Header, including balance information.
                pw.println("#,Private Key,Public Key,Address,Balance");
                // For each selected row, write one CSV line.
                for (int row : selectedRows) {
                    // Table columns:
                    // Column 0: child number
                    // Column 1: keys (private and public, separated by newline)
                    // Column 2: address
                    // Column 3: balance
                    Object childNumObj = childKeysTable.getValueAt(row, 0);
                    String keysCell = ((String) childKeysTable.getValueAt(row, 1));
                    // A limit of 2 splits only at the first newline. For example, "abc\ndef" gives
                    // private "abc" and public "def", and a cell with no newline leaves the public
                    // key empty.
                    String[] parts = keysCell.split("\n", 2);
                    String privateKey = parts.length > 0 ? parts[0] : "";
                    String publicKey  = parts.length > 1 ? parts[1] : "";
                    Object addressObj = childKeysTable.getValueAt(row, 2);
                    Object balanceObj = childKeysTable.getValueAt(row, 3);
                    
                    // Each value is written as its toString result, joined by commas, in the same
                    // column order as the header.
                    pw.printf("%s,%s,%s,%s,%s%n", childNumObj, privateKey, publicKey, addressObj, balanceObj);
                }
                JOptionPane.showMessageDialog(this, "Selected rows exported successfully!", "Export Selected", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error exporting: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // Export All child keys to CSV.
    private void exportAllToCSV() {
        // Every table row is exported, from index 0 to rowCount-1, whether or not it is selected.
        int rowCount = childKeysTable.getRowCount();
        if (rowCount == 0) {
            JOptionPane.showMessageDialog(this, "No rows to export.", "Export All", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save All Rows as CSV");
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try (PrintWriter pw = new PrintWriter(file)) {
                // Write header like export selected
                pw.println("#,Private Key,Public Key,Address,Balance");
                // For each row in the table, write one CSV line.
                for (int row = 0; row < rowCount; row++) {
                    Object childNumObj = childKeysTable.getValueAt(row, 0);
                    String keysCell = ((String) childKeysTable.getValueAt(row, 1));
                    // This is split the same way as in the selected-rows export: the private key
                    // is the text before the first newline, and the public key is everything after
                    // it.
                    String[] parts = keysCell.split("\n", 2);
                    String privateKey = parts.length > 0 ? parts[0] : "";
                    String publicKey  = parts.length > 1 ? parts[1] : "";
                    Object addressObj = childKeysTable.getValueAt(row, 2);
                    Object balanceObj = childKeysTable.getValueAt(row, 3);
                    
                    pw.printf("%s,%s,%s,%s,%s%n", childNumObj, privateKey, publicKey, addressObj, balanceObj);
                }
                JOptionPane.showMessageDialog(this, "All rows exported successfully!", "Export All", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error exporting: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    /**
     * Custom renderer to show multi-line text within a table cell.
     */
    class MultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {
        public MultiLineTableCellRenderer() {
            // Opaque, so the background chosen for each cell below is actually painted behind the
            // text.
            setOpaque(true);
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // A null cell value is shown as empty text.
            setText(value != null ? value.toString() : "");
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }
            setFont(table.getFont());
            // Gives room for exactly two text lines plus the top and bottom insets. For example, a
            // line height of 16 with insets of 5 and 5 gives 16*2+5+5 = 42.
            int preferredHeight = getFontMetrics(getFont()).getHeight() * 2 + getInsets().top + getInsets().bottom;
            // The height is set only when it differs, so painting the same row again does not keep
            // re-setting it.
            if (table.getRowHeight(row) != preferredHeight) {
                table.setRowHeight(row, preferredHeight);
            }
            return this;
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            // The look and feel is installed before the frame is built, so every component is
            // created with it, and both steps run on the event dispatch thread.
            FlatLightLaf.setup();
            new WalletView();
        });
    }
}
