/*
 * Gives the GUI tests shared helpers. The static block makes a script the desktop's default
 * handler for HTML pages and http links, and the script appends each opened path to opened.txt.
 * start builds the window on the Swing thread, and the other helpers find menu items, buttons,
 * dialogs and file choosers by their text and read private fields by reflection. An action that
 * may open a modal dialog is started with later, which returns a latch. The test thread answers
 * the dialog with answer or the chooser with choose, and only then waits on the latch with await.
 */
package drabetix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives DrabeTix_gui as a user does: menu items and buttons clicked on the Swing thread, dialogs and file
 * choosers answered from the test thread. A test browser (XDG_DATA_HOME and XDG_CONFIG_HOME, set by the build)
 * writes each file it is asked to open into opened.txt.
 */
class GuiHelper {

	/**
	 * The working directory; every fixture, output and support path the tests use is resolved
	 * against it.
	 */
	static final File work = new File(System.getProperty("user.dir"));
	/**
	 * Written only by the browser script, one line per opened path, so a test can delete it before
	 * an action and then poll for it.
	 */
	static final File opened = new File(work, "opened.txt");

	static {
		// Runs once, when the class is first used, so the browser setup exists before any window
		// is started; any failure aborts class loading as a RuntimeException.
		try {
			File browser = new File(work, "testbrowser.sh");
			// The script appends its first argument, the location it is handed, to opened.txt; >>
			// keeps earlier lines.
			Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" >> " + opened.getAbsolutePath() + "\n").getBytes());
			browser.setExecutable(true);
			File apps = new File(System.getenv("XDG_DATA_HOME"), "applications");
			apps.mkdirs();
			// The desktop entry declares the script as the handler for HTML pages and http links,
			// and %u passes it the location to open.
			Files.write(new File(apps, "testbrowser.desktop").toPath(), ("[Desktop Entry]\nType=Application\nName=Test browser\nExec="
					+ browser.getAbsolutePath() + " %u\nMimeType=text/html;x-scheme-handler/http;\n").getBytes());
			// mimeapps.list then makes that entry the default for both types, so opening a page
			// runs the script.
			new File(System.getenv("XDG_CONFIG_HOME")).mkdirs();
			Files.write(new File(System.getenv("XDG_CONFIG_HOME"), "mimeapps.list").toPath(),
					"[Default Applications]\ntext/html=testbrowser.desktop\nx-scheme-handler/http=testbrowser.desktop\n".getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static DrabeTix_gui start() throws Exception {
		// A one-element array lets the lambda hand back the window it creates on the Swing thread.
		final DrabeTix_gui[] gui = new DrabeTix_gui[1];
		// invokeAndWait returns only after the constructor and initializeGUI have finished, so the
		// caller gets a fully built window.
		SwingUtilities.invokeAndWait(() -> {
			gui[0] = new DrabeTix_gui();
			gui[0].initializeGUI();
		});
		return gui[0];
	}

	static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposes every window, dialogs included, so none is left for the next test's
			// searches to match.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Field f = DrabeTix_gui.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static void onEdt(Runnable r) throws Exception {
		// Blocks until r has run, so it must not be used for an action that opens a modal dialog:
		// the call would not return until that dialog closed.
		SwingUtilities.invokeAndWait(r);
	}

	// runs r on the Swing thread without waiting: for actions that open modal dialogs
	static CountDownLatch later(Runnable r) {
		// Counted down in finally, so waiters are released even when the action throws.
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	static void await(CountDownLatch done) throws Exception {
		// Fails the test if the action is still running after 60 seconds.
		assertTrue("the action did not finish", done.await(60, TimeUnit.SECONDS));
	}

	// clicks and waits for the action to finish (no dialog expected)
	static void click(AbstractButton b) throws Exception {
		// Only for clicks that raise no dialog; a modal dialog would keep the action open until
		// the 60-second wait fails.
		await(later(b::doClick));
	}

	static JMenuItem menu(DrabeTix_gui gui, String text) throws Exception {
		// Tries each top-level menu of the private menuBar in order and returns the first item,
		// submenus included, whose text matches exactly.
		JMenuBar bar = get(gui, "menuBar");
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem found = find(bar.getMenu(i), text);
			if (found != null) return found;
		}
		throw new AssertionError("no menu item " + text);
	}

	private static JMenuItem find(JMenu menu, String text) {
		// getItem gives null for entries that are not menu items, such as separators, hence the
		// null check.
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null && text.equals(item.getText())) return item;
			// A submenu's own title is compared before its items are searched depth first, so a
			// submenu whose title matches is returned itself.
			if (item instanceof JMenu && find((JMenu) item, text) != null) return find((JMenu) item, text);
		}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		// Walks the whole tree depth first; the first button in that order with exactly this text
		// wins, and a later button with the same label is never reached.
		for (Component child : all(c)) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
		}
		throw new AssertionError("no button " + text);
	}

	static AbstractButton button(DrabeTix_gui gui, String text) throws Exception {
		// Searches only the main frame's content pane, so menus and open dialogs are not searched.
		return button(((JFrame) get(gui, "mainFrame")).getContentPane(), text);
	}

	/**
	 * Lists every descendant of c, each child before its own children; c itself is not included.
	 */
	static ArrayList<Component> all(Container c) {
		ArrayList<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) list.addAll(all((Container) child));
		}
		return list;
	}

	// the visible dialog with this title
	static Dialog dialog(String title) throws Exception {
		// Polls 600 times at 50 ms, about 30 seconds, because the dialog is opened on the Swing
		// thread while this runs on the test thread.
		for (int t = 0; t < 600; t++) {
			for (Window w : Window.getWindows()) {
				// The title must match exactly and the dialog must be showing, so a disposed
				// dialog with the same title is skipped.
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title)) return (Dialog) w;
			}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
		return null;
	}

	static String text(Container c) {
		// Joins the text of every label and text area in tree order, each followed by a newline;
		// buttons and fields are left out, so callers test the result with contains.
		String text = "";
		for (Component child : all(c)) {
			if (child instanceof JLabel) text += ((JLabel) child).getText() + "\n";
			if (child instanceof JTextArea) text += ((JTextArea) child).getText() + "\n";
		}
		return text;
	}

	// reads a dialog, presses one of its buttons, returns its text
	static String answer(String title, String buttonText) throws Exception {
		// The text is read before the click, while the dialog is still showing.
		Dialog d = dialog(title);
		String text = text(d);
		// Clicked through later, because the button's action may open another modal dialog and
		// must not block this thread.
		later(button(d, buttonText)::doClick);
		// Waits up to 10 seconds (200 × 50 ms) for the dialog to close; if it is still showing
		// after that, the text is returned anyway.
		for (int t = 0; t < 200 && d.isShowing(); t++) Thread.sleep(50);
		return text;
	}

	// chooses a file or folder in the file chooser that the program shows
	static void choose(File f) throws Exception {
		// The same 30-second poll as dialog, but it matches any showing dialog that contains a
		// JFileChooser, whatever its title.
		for (int t = 0; t < 600; t++) {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing() || !(w instanceof Dialog)) continue;
				for (Component child : all((Dialog) w)) {
					if (child instanceof JFileChooser) {
						JFileChooser fc = (JFileChooser) child;
						// Selecting and approving run together on the Swing thread;
						// approveSelection closes the chooser with this file as the approved
						// choice.
						later(() -> {
							fc.setSelectedFile(f);
							fc.approveSelection();
						});
						// Returns without waiting for the approval; the latch of the action that
						// opened the chooser shows when the program has acted on it.
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no file chooser");
	}

	static String read(File f) throws Exception {
		// Decodes the bytes with the platform default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Ten tab-separated columns; annovar fills a row in this order.
	 */
	static final String annovar_header = "Chr\tStart\tEnd\tRef\tAlt\tFunc.refGene\tGene.refGene\tExonicFunc.refGene\tAAChange.refGene\tcosmic_count";

	// an ANNOVAR table line: gene, variant type, amino-acid change, a count
	static String annovar(String gene, String type, String aachange, String count) {
		// Every row gets the same position and alleles, so rows differ only in gene, type, change
		// and count.
		return "chr1\t100\t100\tC\tT\texonic\t" + gene + "\t" + type + "\t" + aachange + "\t" + count;
	}

	static File write(File dir, String name, String... lines) throws Exception {
		// Creates the folder if needed and overwrites any file of that name; every line, the last
		// one included, ends with a newline.
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
		return f;
	}

	// two samples in ANNOVAR tables, with phenotypes (the last column empty in every row)
	static File annovarProject(String folder) throws Exception {
		// S1 gets four rows and S2 three; S2's last count is the non-numeric x.
		File dir = new File(work, folder);
		write(dir, "S1.hg19_multianno.txt", annovar_header,
				annovar("KRAS", "nonsynonymous SNV", "KRAS:NM_004985:exon2:c.G35A:p.G12D,KRAS:NM_033360:exon2:c.G35A:p.G12D", "12"),
				annovar("TP53", "nonsynonymous SNV", "TP53:NM_000546:exon5:c.G524A:p.R175H", "7"),
				annovar("APC", "frameshift deletion", "APC:NM_000038:exon16:c.4666delA:p.T1556fs", "3"),
				annovar("TTN", "synonymous SNV", "TTN:NM_001267550:exon10:c.C300T:p.L100L", "1"));
		write(dir, "S2.hg19_multianno.txt", annovar_header,
				annovar("KRAS", "nonsynonymous SNV", "KRAS:NM_004985:exon2:c.G38A:p.G13D", "5"),
				annovar("EGFR", "frameshift insertion", "EGFR:NM_005228:exon19:c.2236insA:p.E746fs", "2"),
				annovar("PIK3CA", "stopgain", "PIK3CA:NM_006218:exon2:c.C262T:p.R88*", "x"));
		// The phenotypes go to a sibling folder, folder_info, as a comment line, a header and one
		// row per sample whose notes column is empty.
		write(new File(work, folder + "_info"), "phenotypes.txt", "#phenotypes", "sample\tgender\tage\tnotes", "S1\tmale\t50\t", "S2\tfemale\t60\t");
		return dir;
	}

	// fills the Data Import Wizard (output folder: out) and presses Load and validate files
	static void load(DrabeTix_gui gui, String name, File dir, String format, String phenotypes) throws Exception {
		// The output folder is always work/out; the viewer tests read their page from
		// out/name/name_output.html.
		new File(work, "out").mkdirs();
		// The fields are filled on the Swing thread; a reflection failure is rethrown unchecked
		// because a Runnable cannot throw checked exceptions.
		onEdt(() -> {
			try {
				((JTextField) get(gui, "projectName_textfield")).setText(name);
				((JTextField) get(gui, "projectFolder_textfield")).setText(new File(work, "out").getAbsolutePath());
				((JTextField) get(gui, "phenotypes_File_textfield")).setText(phenotypes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The directory button opens a file chooser, so it is started with later, answered by
		// choose and only then awaited.
		CountDownLatch added = later(button(gui, "Add input directory...")::doClick);
		choose(dir);
		await(added);
		// format is the label of the format button to press, for example tab delimited, VCF or MAF
		// (TCGA).
		click(button(gui, format));
		// Clicked with click, so loading must finish without a dialog; tests that expect an error
		// dialog drive this button themselves.
		click(button(gui, "Load and validate files"));
	}
}
