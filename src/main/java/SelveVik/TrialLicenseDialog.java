package SelveVik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name and email of a trial licence request and hands the request to the listener,
 * which installs the trial. Whether a licence is then in force is asked of LicenseChecker, and its
 * answer is what the dialog reports: a refusal shows as a failed activation.
 */
class TrialLicenseDialog extends JDialog implements ActionListener {
  private final JTextField nameField = new JTextField();
  private final JTextField emailField = new JTextField();
  private final JButton okButton;
  private final JButton cancelButton;
  private Consumer<TrialLicenseRequest> listener;

  public TrialLicenseDialog(JFrame owner) {
    super(owner, ConnectionDialog.TranslationBundle.translate("Trial License Activate"), true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    JPanel content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
    content.add(new JLabel(ConnectionDialog.TranslationBundle.translate("Please provide your name and email to install a trial license.")));
    content.add(buildRow(ConnectionDialog.TranslationBundle.translate("Name:"), nameField));
    content.add(buildRow(ConnectionDialog.TranslationBundle.translate("Email:"), emailField));

    okButton = new JButton(ConnectionDialog.TranslationBundle.translate("Activate"));
    okButton.setMnemonic('A');
    okButton.addActionListener(this);
    cancelButton = new JButton(ConnectionDialog.TranslationBundle.translate("Cancel"));
    cancelButton.setMnemonic('C');
    cancelButton.addActionListener(this);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(content, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(owner);
  }

  public void setListener(Consumer<TrialLicenseRequest> listener) {
    this.listener = listener;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == cancelButton) {
      dispose();
      return;
    }

    String name = nameField.getText().trim();
    String email = emailField.getText().trim();
    if (StringUtil.isEmpty(name)) {
      showMessage("The Name is required.", JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (StringUtil.isEmpty(email)) {
      showMessage("The Email is required.", JOptionPane.ERROR_MESSAGE);
      return;
    }

    TrialLicenseRequest request = new TrialLicenseRequest(name, email);
    if (listener != null) {
      listener.accept(request);
    }
    if (!request.isFailed() && !isTrialInForce()) {
      request.setFailed(true);
    }

    if (request.isFailed()) {
      showMessage("Activated trial license failed.", JOptionPane.ERROR_MESSAGE);
    } else {
      showMessage("Activated trial license successfully.", JOptionPane.INFORMATION_MESSAGE);
      dispose();
    }
  }

  /**
   * Reads the licence as LicenseChecker2 does, for a trial: a nonzero request id is a refusal.
   */
  private boolean isTrialInForce() {
    int[] requestId = { 0 };
    String[] licenseText = { "" };
    int[] serialNumber = { 0 };
    try {
      LicenseChecker.readLicenseText(0, TrialLicenseDialog.class, requestId, licenseText, true, true, serialNumber);
    } catch (Exception e) {
      return false;
    }
    return requestId[0] == 0;
  }

  private void showMessage(String message, int type) {
    String title = ConnectionDialog.TranslationBundle.translate(type == JOptionPane.ERROR_MESSAGE ? "Error" : "Tips");
    JOptionPane.showMessageDialog(this, ConnectionDialog.toHtml(ConnectionDialog.TranslationBundle.translate(message)), title, type);
  }

  private static JPanel buildRow(String label, JTextField field) {
    JPanel row = new JPanel(new BorderLayout());
    row.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
    JLabel caption = new JLabel(label);
    caption.setPreferredSize(new Dimension(80, 24));
    caption.setLabelFor(field);
    row.add(caption, BorderLayout.WEST);
    field.setPreferredSize(new Dimension(260, 24));
    row.add(field, BorderLayout.CENTER);
    return row;
  }
}
