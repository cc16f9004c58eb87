package drabetix;

import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Start class: opens the DrabeTix window.
 */
public class DrabeTix {

	static int currentFontSize = 12;

	public static void main(String[] args) {
		// Swing components are built on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new DrabeTix_gui().initializeGUI();
			}
		});
	}

	// sets the font on every font key of the look and feel
	static void setUIFont(FontUIResource f) {
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			// Only keys whose value is already a font are replaced; other defaults keep their
			// values.
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
		// The size set last, the one the next font change starts from.
		currentFontSize = f.getSize();
	}
}
