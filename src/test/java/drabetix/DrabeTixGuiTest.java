/*
 * GUI tests that start the DrabeTix window, drive its menus, buttons and dialogs through the
 * helper methods, and check field text, files written under the work folder and static settings.
 * Each test gets a fresh window from setUp, and tearDown closes it. Actions that open a modal
 * dialog are started with later, so the test thread can answer the dialog, and await then waits
 * for the action to finish.
 */
package drabetix;

import static drabetix.GuiHelper.*;
import static org.junit.Assert.*;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The window, its menus and the project file, driven as a user does. */
public class DrabeTixGuiTest {

	DrabeTix_gui gui;

	@Before
	public void setUp() throws Exception {
		gui = start();
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * Returns the text of the gui's text field that has the given field name.
	 */
	private String field(String name) throws Exception {
		return ((JTextField) get(gui, name)).getText();
	}

	@Test
	public void startOpensTheWindowAndFillsTheSupportFolder() throws Exception {
		assertTrue(((JFrame) get(gui, "mainFrame")).isShowing());
		JTabbedPane tabs = get(gui, "tabbedPane");
		assertEquals("Data Import Wizard", tabs.getTitleAt(0));
		assertEquals("Specify Data Columns", tabs.getTitleAt(1));
		JMenuBar bar = get(gui, "menuBar");
		assertEquals("File View Help", bar.getMenu(0).getText() + " " + bar.getMenu(1).getText() + " " + bar.getMenu(2).getText());
		// The support files are expected under .supportFiles in the work folder, with exactly one
		// hotspot file counted.
		for (String f : new String[] { "d3start.txt", "d3end.txt", "hotspots_1.txt", "hotspots_userdefined.txt", "geneset_list.txt", "json-20160212.jar", "icon_1.jpg" }) {
			assertTrue(f, new File(work, ".supportFiles/" + f).isFile());
		}
		assertEquals(1, DrabeTix_gui.number_hotspot_files);
	}

	@Test
	public void newAsksToSaveThenClearsTheProject() throws Exception {
		// A project name makes the project count as unsaved, so New asks first. Cancel keeps the
		// name, and Don't save clears it.
		onEdt(() -> ((JTextField) getQuietly("projectName_textfield")).setText("unsaved"));
		CountDownLatch done = later(menu(gui, "New")::doClick);
		answer("DrabeTix: warning", "Cancel");
		await(done);
		assertEquals("unsaved", field("projectName_textfield"));
		done = later(menu(gui, "New")::doClick);
		answer("DrabeTix: warning", "Don't save");
		await(done);
		assertEquals("", field("projectName_textfield"));
	}

	/**
	 * Turns checked exceptions into unchecked ones so the lookup can be used inside onEdt lambdas.
	 */
	private Object getQuietly(String name) {
		try {
			return get(gui, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void saveAndLoadProjectRestoreIt() throws Exception {
		File dir = annovarProject("saved");
		String phenotypes = new File(work, "saved_info/phenotypes.txt").getAbsolutePath();
		load(gui, "Saved project", dir, "tab delimited", phenotypes);
		// An unset amino acid change column is saved so that the test can check it still comes
		// back as -1.
		onEdt(() -> ((JComboBox<?>) getQuietly("aachange_combobox")).setSelectedIndex(-1));
		File project = new File(work, "saved_project");
		CountDownLatch done = later(menu(gui, "Save project...")::doClick);
		choose(project);
		await(done);
		// Saving adds the .d3oproject extension, and the project file starts with #projectName.
		assertTrue(read(new File(project.getPath() + ".d3oproject")).startsWith("#projectName"));

		click(menu(gui, "New"));
		assertEquals("", field("projectName_textfield"));
		done = later(menu(gui, "Load project...")::doClick);
		choose(new File(project.getPath() + ".d3oproject"));
		await(done);
		assertEquals("Saved project", field("projectName_textfield"));
		assertEquals(new File(work, "out").getAbsolutePath(), field("projectFolder_textfield"));
		assertEquals(phenotypes, field("phenotypes_File_textfield"));
		assertTrue(((JRadioButton) get(gui, "rdbtnTabDelimitedAnnovar")).isSelected());
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((JTree) get(gui, "treeFilesAndDirs")).getModel().getRoot();
		assertEquals(dir.getAbsolutePath(), root.getChildAt(0).toString());
		// The tree's first child is the data folder, holding the project's two files.
		assertEquals(2, root.getChildAt(0).getChildCount());
		assertEquals("Gene.refGene", ((JComboBox<?>) get(gui, "gene_combobox")).getSelectedItem());
		assertEquals(-1, ((JComboBox<?>) get(gui, "aachange_combobox")).getSelectedIndex());
		JList<?> selected = get(gui, "selected_headers_list");
		assertEquals("Chr Start Ref Alt", selected.getModel().getElementAt(0) + " " + selected.getModel().getElementAt(1) + " "
				+ selected.getModel().getElementAt(2) + " " + selected.getModel().getElementAt(3));
	}

	@Test
	public void selectFolderAndBrowseFillTheirFields() throws Exception {
		File folder = new File(work, "chosen_folder");
		folder.mkdirs();
		File phenotypes = write(folder, "ph.txt", "sample\tgender");
		CountDownLatch done = later(button(gui, "Select folder...")::doClick);
		choose(folder);
		await(done);
		assertEquals(folder.getAbsolutePath(), field("projectFolder_textfield"));
		done = later(button(gui, "Browse...")::doClick);
		choose(phenotypes);
		await(done);
		assertEquals(phenotypes.getAbsolutePath(), field("phenotypes_File_textfield"));
	}

	/**
	 * SecurityManager is deprecated for removal, hence the suppression.
	 */
	@SuppressWarnings("removal")
	@Test
	public void exitAsksToSaveAndWritesTheRecentList() throws Exception {
		File html = write(new File(work, "recent/viewer"), "a_output.html", "<html></html>");
		onEdt(() -> {
			((JMenu) getQuietly("menuRecentHTML")).add(new HtmlRecentFile_AbstractAction("a", html.getAbsolutePath()));
			((JTextField) getQuietly("projectName_textfield")).setText("unsaved");
		});
		CountDownLatch done = later(menu(gui, "Exit")::doClick);
		answer("DrabeTix: warning", "Cancel");
		await(done);
		assertTrue(((JFrame) get(gui, "mainFrame")).isShowing());
		// The first Exit, although cancelled, has already written the recent list, with each path
		// followed by a line separator.
		assertTrue(read(new File(work, ".supportFiles/.recentHTMLfiles")).contains(html.getAbsolutePath() + System.lineSeparator()));

		final int[] exitStatus = { -1 };
		// This manager allows every permission but turns System.exit into an exception that
		// records the status. It is removed in finally so that later tests run without it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit trapped by the test");
			}
		});
		try {
			done = later(menu(gui, "Exit")::doClick);
			answer("DrabeTix: warning", "Don't save");
			await(done);
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, exitStatus[0]);
	}

	@Test
	public void openRecentHtmlListsEarlierViewersAndOpensOne() throws Exception {
		// The setUp window is closed first, because the recent list has to be in place before
		// start reads it. Of its two entries, only the file that exists becomes a menu item.
		closeAll();
		File html = write(new File(work, "recent/viewer2"), "b_output.html", "<html></html>");
		write(new File(work, ".supportFiles"), ".recentHTMLfiles", html.getAbsolutePath(), "/no/such/file.html");
		gui = start();
		JMenu recent = get(gui, "menuRecentHTML");
		assertEquals(1, recent.getItemCount());
		// opened is deleted first so that its presence afterwards comes from this click. The loop
		// then waits up to 100 × 100 ms for it.
		opened.delete();
		click(recent.getItem(0));
		for (int t = 0; t < 100 && !opened.exists(); t++) Thread.sleep(100);
		assertTrue(read(opened).contains(html.getAbsolutePath()));
	}

	@Test
	public void advancedOptionsChangeWhatTheParsingUses() throws Exception {
		CountDownLatch done = later(menu(gui, "Advanced options...")::doClick);
		java.awt.Dialog d = dialog("DrabeTix: advanced options");
		onEdt(() -> {
			java.util.List<java.awt.Component> fields = all(d);
			fields.removeIf(c -> !(c instanceof JTextField));
			((JTextField) fields.get(0)).setText("Patient");
			((JTextField) fields.get(1)).setText("1");
		});
		answer("DrabeTix: advanced options", "OK");
		await(done);
		try {
			assertEquals("Patient", D3O_advancedoptions.MAF_patientID_column);
			File dir = new File(work, "maf_options");
			// Patient is column 15 and HGVSp_Short is column 36. The 21 tabs of tail leave columns
			// 16 to 35 empty and put p.G12D in column 36.
			String header = "Hugo_Symbol\tc1\tc2\tc3\tChromosome\tStart_Position\tc6\tc7\tVariant_Classification\tc9\tReference_Allele\tTumor_Seq_Allele1\tTumor_Seq_Allele2\tc13\tc14\tPatient";
			for (int i = 16; i < 37; i++) header += "\t" + (i == 36 ? "HGVSp_Short" : "c" + i);
			String tail = "\t".repeat(20) + "\tp.G12D";
			write(dir, "group.maf", header,
					"KRAS\t\t\t\t12\t1\t\t\tMissense_Mutation\t\tC\tC\tT\t\t\tTCGA-01-0001-01A" + tail,
					"TP53\t\t\t\t17\t1\t\t\tMissense_Mutation\t\tC\tC\tT\t\t\tTCGA-01-0002-01A" + tail,
					"KRAS\t\t\t\t12\t1\t\t\tMissense_Mutation\t\tC\tC\tT\t\t\tTCGA-01-0002-01A" + tail);
			load(gui, "options", dir, "MAF (TCGA)", "");
			// Grouping by the Patient column gives two samples. KRAS is in both and TP53 in one,
			// so with at most one gene only KRAS is kept.
			assertEquals(2, ((java.util.ArrayList<?>) gui.allsamples).size());
			click(button(gui, "Create Interactive Viewer"));
			String html = read(new File(work, "out/options/options_output.html"));
			assertTrue(html.contains("genes_from_file.push(\"KRAS\");"));
			assertFalse(html.contains("genes_from_file.push(\"TP53\");"));
			assertTrue(html.contains("var max_genes_loaded = 1;"));
		} finally {
			// The settings are static and shared by all tests, so they are reset even when an
			// assertion fails.
			D3O_advancedoptions.MAF_patientID_column = "Tumor_Sample_Barcode";
			D3O_advancedoptions.max_genes = 1000;
		}
	}

	@Test
	public void viewMenuChangesTheFontSize() throws Exception {
		int size = DrabeTix.currentFontSize;
		click(menu(gui, "Increase font"));
		// Increase font adds 2 to the size in UIManager and in components that already exist;
		// Decrease font takes it back.
		assertEquals(size + 2, DrabeTix.currentFontSize);
		assertEquals(size + 2, UIManager.getFont("Label.font").getSize());
		assertEquals(size + 2, ((JTextField) get(gui, "projectName_textfield")).getFont().getSize());
		click(menu(gui, "Decrease font"));
		assertEquals(size, UIManager.getFont("Button.font").getSize());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		CountDownLatch done = later(menu(gui, "About...")::doClick);
		String text = answer("About DrabeTix", "OK");
		await(done);
		assertTrue(text, text.contains("DrabeTix") && text.contains("version 1.0"));
	}

	@Test
	public void anErrorReachesTheUserAndTheLog() throws Exception {
		// With no project name, loading fails, and the message must reach both the error dialog
		// and the program log.
		CountDownLatch done = later(button(gui, "Load and validate files")::doClick);
		String text = answer("DrabeTix: error", "OK");
		await(done);
		assertTrue(text.contains("Please provide a name for the project."));
		assertTrue(read(new File(work, "DrabeTix_logfile")).contains("Please provide a name for the project."));
	}
}
