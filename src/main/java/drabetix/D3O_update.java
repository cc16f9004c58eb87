package drabetix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Updates dialog: the state of the support files on the server, the release notes, and the choice to update.
 * updates: -1 server not reachable, 0 up to date, >0 newer files on the server.
 */
public class D3O_update extends D3O_popup {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 unless the update button is pressed; Close leaves it 0.
	 */
	private int value = 0;

	public D3O_update(boolean modal, boolean jar_requires_update, int updates) {
		super(modal);
		setTitle("DrabeTix: updates");
		String status;
		// Example: updates 3 with a new jar gives "3 support file(s) are newer on the server. A
		// new version of DrabeTix has been released."
		if (updates < 0) status = "The update server cannot be reached.";
		else if (updates == 0) status = "The support files are up to date.";
		else status = updates + " support file(s) are newer on the server.";
		if (jar_requires_update) status += " A new version of DrabeTix has been released.";
		JLabel label = new JLabel(status);
		label.setBorder(new EmptyBorder(6, 6, 6, 6));
		getContentPane().add(label, BorderLayout.NORTH);
		JButton update = new JButton("Update support files");
		// Disabled when the server cannot be reached (updates -1).
		update.setEnabled(updates >= 0);
		update.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				value = 1;
				setVisible(false);
			}
		});
		// Index 0 puts it before the Close button added by D3O_popup.
		buttons.add(update, 0);
		// Packed again because the label and the button were added after the superclass packed.
		pack();
	}

	public void addReleaseText(String text) {
		addText(text);
	}

	// 1 when the user chose to update the support files
	public int getValue() {
		return value;
	}
}
