/*
 * A non-modal progress window that is meant to be shown by running it on its own thread, while
 * progress sets the bar as a percentage from 0 to 100. run and dispose share one lock, so once
 * dispose has run, a later run leaves the window hidden.
 */
package drabetix;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * Progress window, shown by its own thread until disposed.
 */
public class ProgressBarFrame extends JDialog implements Runnable {

	private static final long serialVersionUID = 1L;
	private JProgressBar bar = new JProgressBar(0, 100);
	private boolean disposed = false;

	public ProgressBarFrame(JFrame owner, String title) {
		super(owner, title, false);
		bar.setStringPainted(true);
		getContentPane().add(bar);
		setSize(350, 80);
		setLocationRelativeTo(owner);
	}

	// not shown when already disposed
	public synchronized void run() {
		if (!disposed) setVisible(true);
	}

	public void progress(int percent) {
		bar.setValue(percent);
	}

	public synchronized void dispose() {
		disposed = true;
		super.dispose();
	}
}
