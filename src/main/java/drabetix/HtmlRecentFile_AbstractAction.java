/*
 * A menu action that opens an earlier HTML viewer in the system browser, sending any failure to
 * the error dialog and the logs. Equality and hash use only the file path, so two entries for the
 * same file count as one in sets and list lookups.
 */
package drabetix;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Menu entry of a viewer made before: opens the HTML file in the browser.
 */
public class HtmlRecentFile_AbstractAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	public String full_path_html;

	public HtmlRecentFile_AbstractAction(String menuName, String fullPath) {
		super(menuName);
		full_path_html = fullPath;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// The path is turned into a file URI; a relative path resolves against the working
			// directory.
			Desktop.getDesktop().browse(new File(full_path_html).toURI());
		} catch (Exception ex) {
			new D3O_exception(ex);
		}
	}

	public boolean equals(Object o) {
		return o instanceof HtmlRecentFile_AbstractAction && full_path_html.equals(((HtmlRecentFile_AbstractAction) o).full_path_html);
	}

	public int hashCode() {
		return full_path_html.hashCode();
	}
}
