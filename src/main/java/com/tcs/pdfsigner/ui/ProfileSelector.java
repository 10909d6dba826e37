package com.tcs.pdfsigner.ui;

import com.tcs.pdfsigner.utils.SignerSettings;
import com.tcs.pdfsignerapi.SignerPaths;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog that lists the signing profiles. OK stores the chosen profile's file path in the
 * settings' selected profile; Cancel, or closing the window, leaves the dialog cancelled.
 */
public class ProfileSelector extends JDialog {

	private static final long serialVersionUID = 1L;

	private boolean cancelled = true;

	/**
	 * @param preselectDefault select the Default profile at the start, else the first one
	 */
	public ProfileSelector(JFrame owner, String title, boolean modal, List<String> names, SignerSettings settings,
			boolean preselectDefault) {
		super(owner, title, modal);
		JList<String> list = new JList<String>(names.toArray(new String[names.size()]));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(preselectDefault && names.contains("Default") ? names.indexOf("Default") : 0);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			settings.setSelectedProfile(SignerPaths.profilesPath + File.separator + list.getSelectedValue() + ".profile");
			cancelled = false;
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
