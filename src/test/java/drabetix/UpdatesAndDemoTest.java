/*
 * Runs the Help menu's update check and demo download against a server on this machine, started as
 * a separate java process from stubs/SupportFilesServer.java on port 18321. Each test starts the
 * server or leaves it off, then starts the window. It drives a menu item with later and answers
 * the dialogs or the file chooser that follow. Finally it checks what arrived in .supportFiles,
 * the log file or the wizard's fields. tearDown disposes all windows and stops the server, waiting
 * for it to exit so that the next test can use the port.
 */
package drabetix;

import static drabetix.GuiHelper.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

/** Help > Updates... and Help > Download example demo against the stand-in server on this machine (port 18321). */
public class UpdatesAndDemoTest {

	/**
	 * Two levels above the working directory, where the stubs and src folders are looked up.
	 */
	static final File project = work.getParentFile().getParentFile();
	/**
	 * Set by serve; stays null in the test that runs without a server.
	 */
	Process server;

	@After
	public void tearDown() throws Exception {
		closeAll();
		if (server != null) server.destroy();
		if (server != null) server.waitFor();
	}

	// starts the stand-in in folder cwd, serving the support files of folder
	private void serve(File cwd, File folder) throws Exception {
		// Runs the server source file directly with java, passing the port and the folder to
		// serve; cwd is its working directory, which the demo test varies.
		server = new ProcessBuilder("java", new File(project, "stubs/SupportFilesServer.java").getPath(), "18321", folder.getPath())
				.directory(cwd).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which must start with Serving, so no
		// request is sent before it is ready.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("Serving"));
	}

	@Test
	public void updatesWithNoServerSaySo() throws Exception {
		DrabeTix_gui gui = start();
		// Without a server, the Updates menu is left non-opaque, so no background colour shows.
		assertFalse(((JMenu) get(gui, "mnHelpUpdates")).isOpaque());
		CountDownLatch done = later(menu(gui, "Updates...")::doClick);
		java.awt.Dialog d = dialog("DrabeTix: updates");
		// With nothing fetched, the download button is disabled.
		assertFalse(button(d, "Update support files").isEnabled());
		String text = answer("DrabeTix: updates", "Close");
		await(done);
		assertTrue(text, text.contains("The update server cannot be reached.") && text.contains("Problems downloading the LATEST Release Notes"));
		String[] notes = read(new File(work, ".supportFiles/DrabeTix_releaseNotes.txt")).split("\n");
		// The dialog still shows the last line of the release notes already on disk.
		assertTrue(text, text.contains(notes[notes.length - 1]));
	}

	@Test
	public void updatesShowTheServersNotesAndDownloadNewerSupportFiles() throws Exception {
		File folder = new File(work, "server_files");
		folder.mkdirs();
		// The served folder starts as a copy of the distributed support files; two of them are
		// then changed so they differ from the local copies.
		for (File f : new File(project, "src/main/resources/distributed_supportFiles").listFiles()) {
			Files.write(new File(folder, f.getName()).toPath(), Files.readAllBytes(f.toPath()));
		}
		Files.write(new File(folder, "DrabeTix_releaseNotes.txt").toPath(), "#notes\n1\n#Support files 1.1\nNew hotspot: EGFR L858.\n".getBytes());
		Files.write(new File(folder, "hotspots_1.txt").toPath(), (read(new File(folder, "hotspots_1.txt")) + "EGFR\tL858\n").getBytes());
		serve(project, folder);
		// A user-defined hotspot file that must stay loaded through the update; it is deleted at
		// the end so later tests do not see it.
		File user = write(new File(work, ".supportFiles"), "hotspots_userdefined.txt", "#gene\tresidue", "EGFR\tT790");
		DrabeTix_gui gui = start();
		// With newer files on the server, the Updates menu is coloured orange when the window
		// starts.
		assertEquals(Color.ORANGE, ((JMenu) get(gui, "mnHelpUpdates")).getBackground());

		CountDownLatch done = later(menu(gui, "Updates...")::doClick);
		// Pressing Update support files downloads them; the latch is awaited only after the dialog
		// has been answered.
		String text = answer("DrabeTix: updates", "Update support files");
		await(done);
		assertTrue(text, text.contains("support file(s) are newer on the server.") && text.contains("New hotspot: EGFR L858."));
		assertTrue(read(new File(work, ".supportFiles/DrabeTix_releaseNotes.txt")).contains("New hotspot: EGFR L858."));
		ArrayList<LoaderHotspotFileReformatted> hotspots = get(gui, "hotspots_loaded");
		// The new line is EGFR L858, so L858R matches while L861Q, at another position, does not.
		assertTrue(hotspots.get(0).isHotspot("EGFR", "p.L858R"));
		assertFalse(hotspots.get(0).isHotspot("EGFR", "p.L861Q"));
		// the user's own hotspots stay loaded, and the icons arrive byte for byte
		assertTrue(hotspots.get(hotspots.size() - 1).isHotspot("EGFR", "p.T790M"));
		user.delete();
		assertArrayEquals(Files.readAllBytes(new File(folder, "icon_1.jpg").toPath()), Files.readAllBytes(new File(work, ".supportFiles/icon_1.jpg").toPath()));
	}

	@Test
	public void downloadExampleDemoFillsTheProjectThatThenRuns() throws Exception {
		// The first run serves the working directory, where the demo request fails with HTTP 404,
		// which is written to the log file.
		serve(work, work);
		DrabeTix_gui gui = start();
		File folder = new File(work, "demo");
		folder.mkdirs();
		CountDownLatch done = later(menu(gui, "Download example demo")::doClick);
		choose(folder);
		assertTrue(answer("DrabeTix: error", "OK").contains("Problems downloading the demo file."));
		await(done);
		assertTrue(read(new File(work, "DrabeTix_logfile")).contains("HTTP code: 404"));
		// Stops the window and the first server before a second server is started from the project
		// folder.
		tearDown();

		serve(project, work);
		gui = start();
		done = later(menu(gui, "Download example demo")::doClick);
		choose(folder);
		// Success is reported in a dialog titled Message.
		assertTrue(answer("Message", "OK").contains("Demo file downloaded successfully!"));
		await(done);
		// The download fills the wizard: project name, the MAF format button, the phenotypes file
		// and the demo folder, with its MAF file, as the tree's first entry.
		assertEquals("Demo_DrabeTix_TCGA_READ", ((JTextField) get(gui, "projectName_textfield")).getText());
		assertTrue(((JRadioButton) get(gui, "rdbtnMaftcga")).isSelected());
		assertEquals(new File(folder, "TCGA.READ_phenotypes.txt").getAbsolutePath(), ((JTextField) get(gui, "phenotypes_File_textfield")).getText());
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((JTree) get(gui, "treeFilesAndDirs")).getModel().getRoot();
		assertEquals(new File(folder, "Demo_DrabeTix").getAbsolutePath(), root.getChildAt(0).toString());
		assertEquals("c999f6ca-0b24-4131-bc53-1665948f8e3f.maf", root.getChildAt(0).getChildAt(0).toString());

		click(button(gui, "Load and validate files"));
		click(button(gui, "Create Interactive Viewer"));
		String html = read(new File(work, "Demo_DrabeTix_TCGA_READ/Demo_DrabeTix_TCGA_READ_output.html"));
		// split yields one more piece than there are matches, hence the minus one; six samples are
		// expected.
		assertEquals(6, html.split("data_from_file.push").length - 1);
		assertEquals(6, html.split("data_from_file_phenotypes.push").length - 1);
		assertTrue(html.contains("phenotypes.push({ name: \"age_at_diagnosis\", type: \"continuous\""));
		assertTrue(html.contains("genes_withhotspot.push(\"PIK3CA\");"));
		assertTrue(html.contains(" var mut_total = 18;"));
	}
}
