package com.tcs.pdfsignerapi;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Modal dialog that asks for the token password.
 */
public class PasswordDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JPasswordField passwordField = new JPasswordField(20);

	private String password;

	public PasswordDialog() {
		setTitle("Token Password");
		setModal(true);
		setLayout(new FlowLayout());
		add(new JLabel("Password:"));
		add(passwordField);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			password = new String(passwordField.getPassword());
			dispose();
		});
		add(ok);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * @return the password entered, or null when the dialog was closed without OK
	 */
	public String getPassword() {
		return password;
	}
}
