/*
 * A dialog with a read-only scrolling text area and a right-aligned button row. Close only hides
 * the dialog, so the same dialog can be shown again. Subclasses add buttons to the protected panel
 * and pack again, as the updates dialog does.
 */
package drabetix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog showing a scrollable text until closed.
 */
public class D3O_popup extends JDialog {

	private static final long serialVersionUID = 1L;
	protected JTextArea textArea = new JTextArea(25, 70);
	protected JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	/**
	 * When modal is true, showing the dialog blocks the caller until Close hides it.
	 */
	public D3O_popup(boolean modal) {
		setTitle("DrabeTix");
		setModal(modal);
		textArea.setEditable(false);
		getContentPane().setLayout(new BorderLayout(6, 6));
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void addText(String text) {
		textArea.append(text);
		// The caret goes back to 0 after each append, so the view shows the start of the text
		// rather than its end.
		textArea.setCaretPosition(0);
	}
}
