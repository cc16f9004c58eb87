package drabetix;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

/**
 * Shows the program's name and version (line 2 of the distributed software version file).
 */
public class D3O_about {

	/**
	 * The dialog is modal, so the constructor returns only after it is closed.
	 */
	public D3O_about() {
		String version = "";
		// A missing resource or a short file leaves the version empty; the dialog is still shown.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					getClass().getResourceAsStream("/distributed_supportFiles/DrabeTix_softwareVersion.txt")));
			in.readLine();//header
			version = in.readLine();
			in.close();
		} catch (Exception e) {
		}
		JOptionPane.showMessageDialog(null, "DrabeTix\nversion " + version, "About DrabeTix", JOptionPane.INFORMATION_MESSAGE);
	}
}
