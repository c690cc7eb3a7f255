/*
 * Builds and shows Swing dialogs whose main content is an HTML message pane; links activated in
 * that pane open through the OpenBrowser service when the locator supplies one.
 * showSelectionDialog and showInfoDialog lay out content panels and pass them to showDialog.
 * showDialog adds an Ok button and shows a non-modal dialog owned by the main application frame,
 * or by no frame if CySwingApplication is not registered. askAccept instead shows an always-on-top
 * option pane with Accept and Decline buttons and reports whether Accept was chosen.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.util.swing.OpenBrowser;

class DialogHelper {
    private static final int PADDING = 8;

    private DialogHelper() {
    }
    
    /**
     * The combo box edits the given model directly, so the user's pick is left in the model.
     * Because showDialog is non-modal, this method returns before the user has chosen anything.
     */
    static void showSelectionDialog(final ServiceLocator locator, final String title, final String message, final LabelledComboModel model) {
        final JComboBox comboBox = new JComboBox<>(model);
        comboBox.setRenderer(new ItemRenderer());
        
        final GridBagConstraints constraints = new GridBagConstraints();

        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));

        // Row 0 spans both columns and takes all extra space, so the message pane grows with the
        // dialog while the label and combo row keep their preferred height.
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0d;
        constraints.weighty = 1.0d;
        final JScrollPane scrollPane = createHtmlPane(message, locator.getService(OpenBrowser.class), true);
        panel.add(scrollPane, constraints);

        // Row 1, column 0: the label keeps its preferred size and receives no extra space.
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.gridy = constraints.gridy + 1;
        constraints.weightx = 0.0d;
        constraints.weighty = 0.0d;
        panel.add(new JLabel(model.getLabel() + ':'), constraints);

        // Row 1, column 1: the combo box stretches horizontally and takes all extra width, with a
        // left inset of PADDING separating it from the label.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = constraints.gridx + 1;
        constraints.insets = new Insets(0, PADDING, 0, 0);
        constraints.weightx = 1.0d;
        panel.add(comboBox, constraints);

        showDialog(locator, title, panel);
    }
    
    static void showInfoDialog(final ServiceLocator locator,
            final String title, final String message) {
        // A single-cell grid makes the HTML pane fill the padded panel.
        final JPanel panel = new JPanel(new GridLayout(1, 1));
        panel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
        panel.add(createHtmlPane(message, locator.getService(OpenBrowser.class), false));
        showDialog(locator, title, panel);
    }
    
    private static void showDialog(final ServiceLocator locator, final String title,
            final JComponent content) {
        final JButton okButton = new JButton("Ok");

        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING,
                PADDING, PADDING));
        buttonPanel.add(okButton);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(content, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        final CySwingApplication swingApplication = locator
                .getService(CySwingApplication.class);
        // With a null frame the dialog has no owner, and setLocationRelativeTo(null) centers it on
        // the screen.
        final JFrame frame = (swingApplication == null) ? null
                : swingApplication.getJFrame();

        // Non-modal, so this call returns at once. The dialog is disposed either by the Ok button
        // through DialogCloser or by the window's close box.
        final JDialog dialog = new JDialog(frame, title, false);
        okButton.addActionListener(new DialogCloser(dialog));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
    
    private static JScrollPane createHtmlPane(final String content,
            final OpenBrowser openBrowser, final boolean activateHyperlinks) {
        final JEditorPane editorPane = new JEditorPane("text/html", content);
        // Honoring display properties makes the HTML render with the font set on the next line,
        // which is the default label font, instead of the editor pane's own default.
        editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        editorPane.setFont(new JLabel().getFont());
        // Caret at 0 keeps the scroll pane showing the top of the message.
        editorPane.setCaretPosition(0);
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        
        if (openBrowser != null) {
            editorPane.addHyperlinkListener(new HyperlinkOpener(openBrowser));
        }
        
        final JScrollPane scrollPane = new JScrollPane(editorPane);
        // The flag only picks the preferred size: 720 by 320 when true, 540 by 270 otherwise. Link
        // listeners are added whenever openBrowser is non-null.
        scrollPane.setPreferredSize(new Dimension(activateHyperlinks ? 720 : 540,
                activateHyperlinks ? 320 : 270));
        return scrollPane;
    }

    static boolean askAccept(final ServiceLocator locator, final String title,
            final String message) {
        // Index 0 is the Accept option, so only Accept gives true. Decline (1) and closing the
        // window (CLOSED_OPTION, -1) both give false.
        return showAcceptDecline(locator, title, message) == 0;
    }
    
    private static int showAcceptDecline(final ServiceLocator locator, final String title,
            final String message) {
        final CySwingApplication swingApplication = locator
                .getService(CySwingApplication.class);
        final JFrame frame = (swingApplication == null) ? null
                : swingApplication.getJFrame();
        
        final String acceptText = "Accept";
        final Object[] options = { acceptText, "Decline" };
        final JOptionPane optionPane = new JOptionPane(
                createHtmlPane(message, locator.getService(OpenBrowser.class), false),
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.YES_NO_OPTION, null, options, acceptText);
        optionPane.setInitialValue(acceptText);
        // createDialog returns a modal dialog, so show blocks until the user picks an option or
        // closes the window. The dialog is then disposed, and the chosen value is read from the
        // pane.
        final JDialog dialog = optionPane.createDialog(frame, title);
        dialog.setAlwaysOnTop(true);
        optionPane.selectInitialValue();
        dialog.show();
        dialog.dispose();

        // Maps the chosen value back to its index in options. For example, choosing "Decline"
        // gives 1, while a null value, meaning the window was closed, gives CLOSED_OPTION.
        final Object selectedValue = optionPane.getValue();
        if (selectedValue == null) {
            return JOptionPane.CLOSED_OPTION;
        }
        if (options == null) {
            if (selectedValue instanceof Integer) {
                return ((Integer) selectedValue).intValue();
            }
            return JOptionPane.CLOSED_OPTION;
        }
        for (int counter = 0, maxCounter = options.length; counter < maxCounter; counter++) {
            if (options[counter].equals(selectedValue)) {
                return counter;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }
    
    /**
     * Utility renderer to display labels using a LabelledComboModel.
     */
    private static final class ItemRenderer implements ListCellRenderer<Object> {
        final DefaultListCellRenderer delegate;
        
        ItemRenderer() {
            delegate = new DefaultListCellRenderer();
        }
        
        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            // Gets the display text through the list's model, which must be a LabelledComboModel
            // or the cast throws. The default renderer then draws that text with the usual
            // selection colors.
            final String text = ((LabelledComboModel) list.getModel()).getItemText(value);
            return delegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }

    /**
     * ComboBox model that has a label and is able to render labels of items.
     */
    interface LabelledComboModel extends ComboBoxModel<Object> {
        /**
         * Text for the label left of the combo box; showSelectionDialog appends a colon to it.
         */
        String getLabel();

        /**
         * Display text for one item of this model; ItemRenderer calls it for each rendered cell.
         */
        String getItemText(final Object item);
    }

    /**
     * Dialog action listener that hides the dialog and then disposes it.
     */
    private static final class DialogCloser implements ActionListener {
        final JDialog dialog;
        
        DialogCloser(final JDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Hyperlink listener that opens activated links in the browser.
     */
    private static final class HyperlinkOpener implements HyperlinkListener {
        final OpenBrowser browser;
        
        HyperlinkOpener(final OpenBrowser browser) {
            this.browser = browser;
        }

        @Override
        public void hyperlinkUpdate(final HyperlinkEvent e) {
            // Only activation, a click, opens a link. Hover enter and exit events are ignored, as
            // are activations without a URL.
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                final URL url = e.getURL();
                if (url != null) {
                    browser.openURL(url.toString());
                }
            }
        }
    }
}
