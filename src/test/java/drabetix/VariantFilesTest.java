/*
 * Drives the import wizard end to end through the window: adding folders to the file tree, loading
 * tab-delimited, VCF and MAF input, the error checks, moving tooltip columns, variant statistics
 * and writing the viewer page. setUp starts a fresh window for each test and tearDown disposes it.
 * Fixtures are written under the working directory, mostly by annovarProject or with mafHeader and
 * maf, which RulesTest also uses. Private widgets are read by field name through get, so renaming
 * a field in DrabeTix_gui breaks these tests.
 */
package drabetix;

import static drabetix.GuiHelper.*;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Loading, checking and turning the variant files into a viewer, through the window. */
public class VariantFilesTest {

	DrabeTix_gui gui;

	@Before
	public void setUp() throws Exception {
		gui = start();
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	private String combo(String name) throws Exception {
		// The selected item of a private combo box, or null when nothing is selected.
		return (String) ((JComboBox<?>) get(gui, name)).getSelectedItem();
	}

	private ArrayList<Object> list(String name) throws Exception {
		// Copies the model's items in order, so they compare directly with Arrays.asList.
		ListModel<?> model = ((JList<?>) get(gui, name)).getModel();
		ArrayList<Object> items = new ArrayList<Object>();
		for (int i = 0; i < model.getSize(); i++) items.add(model.getElementAt(i));
		return items;
	}

	@Test
	public void addInputDirectoryFillsTheTreeAndDeleteEntryRemovesOne() throws Exception {
		File dir = annovarProject("tree");
		// A hidden file and an empty subfolder sit next to the two sample files; the count of two
		// below expects both to be left out of the tree.
		write(dir, ".hidden", "x");
		new File(dir, "subfolder").mkdirs();
		CountDownLatch done = later(button(gui, "Add input directory...")::doClick);
		choose(dir);
		await(done);
		JTree tree = get(gui, "treeFilesAndDirs");
		// The root's first child is the added folder, shown by its absolute path.
		DefaultMutableTreeNode folder = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
		assertEquals(dir.getAbsolutePath(), folder.toString());
		assertEquals(2, folder.getChildCount());

		onEdt(() -> {
			// Row 1 is the first file under the folder; row 0 is the folder itself.
			java.awt.Rectangle row = tree.getRowBounds(1);
			// A right-button release over that row is dispatched on the Swing thread to open the
			// tree's popup menu.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		JPopupMenu popup = get(gui, "m_popup");
		// The popup's first item is the delete entry; it leaves one file in the folder.
		click((JMenuItem) popup.getComponent(0));
		assertEquals(1, folder.getChildCount());
	}

	@Test
	public void loadAndValidateTabDelimited() throws Exception {
		load(gui, "tab", annovarProject("tab"), "tab delimited", "");
		// All ten header columns are offered.
		assertEquals(Arrays.asList(annovar_header.split("\t")), list("headers_list"));
		// After loading, Chr, Start, Ref and Alt are preselected as tooltip columns, and the three
		// mandatory columns are found by name.
		assertEquals(Arrays.asList("Chr", "Start", "Ref", "Alt"), list("selected_headers_list"));
		assertEquals("Gene.refGene ExonicFunc.refGene AAChange.refGene", combo("gene_combobox") + " " + combo("varianttype_combobox") + " " + combo("aachange_combobox"));
		// Loading moves the wizard to its second tab.
		assertEquals(1, ((javax.swing.JTabbedPane) get(gui, "tabbedPane")).getSelectedIndex());
	}

	@Test
	public void loadAndValidateVcf() throws Exception {
		File dir = new File(work, "vcf");
		// A VCF with three annotation INFO keys and one flag; the expected headers drop INFO,
		// FORMAT and the sample column and turn each INFO key, the DB flag included, into a
		// column.
		write(dir, "P1.vcf", "##fileformat=VCFv4.1", "##INFO=<ID=Gene.refGene,Number=.,Type=String,Description=\"gene\">",
				"##INFO=<ID=ExonicFunc.refGene,Number=.,Type=String,Description=\"type\">", "##INFO=<ID=AAChange.refGene,Number=.,Type=String,Description=\"change\">",
				"##INFO=<ID=DB,Number=0,Type=Flag,Description=\"dbSNP\">",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tP1",
				"chr12\t25245350\t.\tC\tT\t50\tPASS\tGene.refGene=KRAS;ExonicFunc.refGene=nonsynonymous_SNV;AAChange.refGene=KRAS:NM_004985:exon2:c.G35A:p.G12D;DB\tGT\t0/1");
		load(gui, "vcf", dir, "VCF", "");
		assertEquals(Arrays.asList("CHROM", "POS", "ID", "REF", "ALT", "QUAL", "FILTER", "Gene.refGene", "ExonicFunc.refGene", "AAChange.refGene", "DB"), list("headers_list"));
		assertEquals(Arrays.asList("CHROM", "POS", "REF", "ALT"), list("selected_headers_list"));
		assertEquals("Gene.refGene ExonicFunc.refGene AAChange.refGene", combo("gene_combobox") + " " + combo("varianttype_combobox") + " " + combo("aachange_combobox"));
		click(button(gui, "Create Interactive Viewer"));
		String html = read(new File(work, "out/vcf/vcf_output.html"));
		// nonsynonymous_SNV counts as nonsyn, and KRAS p.G12D is expected to be a hotspot.
		assertTrue(html.contains("data_from_file.push({ sid:\"P1\", alterations:\"KRAS:nonsyn\"});"));
		assertTrue(html.contains("genes_withhotspot.push(\"KRAS\");"));
	}

	static String mafHeader() {
		// 37 placeholder columns, c0 to c36, with the MAF columns the tests need at fixed
		// positions: gene 0, chromosome 4, start 5, classification 8, alleles 10 to 12, sample
		// barcode 15 and protein change 36.
		String[] h = new String[37];
		for (int i = 0; i < 37; i++) h[i] = "c" + i;
		h[0] = "Hugo_Symbol";
		h[4] = "Chromosome";
		h[5] = "Start_Position";
		h[8] = "Variant_Classification";
		h[10] = "Reference_Allele";
		h[11] = "Tumor_Seq_Allele1";
		h[12] = "Tumor_Seq_Allele2";
		h[15] = "Tumor_Sample_Barcode";
		h[36] = "HGVSp_Short";
		return String.join("\t", h);
	}

	static String maf(String gene, String type, String barcode, String change) {
		// Fills a row to match mafHeader; the 21 tabs after the barcode in column 15 put the
		// change in column 36.
		return gene + "\t\t\t\t12\t100\t\t\t" + type + "\t\tC\tC\tT\t\t\t" + barcode + "\t".repeat(21) + change;
	}

	@Test
	public void loadAndValidateMafSplitsItByPatient() throws Exception {
		File dir = new File(work, "maf");
		// Two patients: 0001 has one row and 0002 three, one of which is Silent.
		write(dir, "group.maf", "#version 2.4", mafHeader(), maf("KRAS", "Missense_Mutation", "TCGA-AA-0001-01A-11D", "p.G12D"),
				maf("TP53", "Nonsense_Mutation", "TCGA-AA-0002-01A-11D", "p.R196*"), maf("TTN", "Silent", "TCGA-AA-0002-01A-11D", "p.L1L"),
				maf("APC", "Frame_Shift_Del", "TCGA-AA-0002-01A-11D", "p.T1556fs"));
		load(gui, "maf", dir, "MAF (TCGA)", "");
		ArrayList<String> samples = gui.allsamples;
		// The file is split into one sample file per patient, named from the first three parts of
		// the barcode: TCGA-AA-0002-01A-11D gives TCGA-AA-0002.
		assertEquals(2, samples.size());
		assertTrue(samples.get(1).endsWith("singleSamplesMAF" + File.separator + "TCGA-AA-0002"));
		String patient2 = read(new File(samples.get(1)));
		// The Silent row is left out of the patient's file.
		assertTrue(patient2.contains("p.R196*") && patient2.contains("p.T1556fs") && !patient2.contains("Silent"));
		assertEquals(Arrays.asList("Chromosome", "Start_Position", "Reference_Allele", "Tumor_Seq_Allele1", "Tumor_Seq_Allele2"), list("selected_headers_list"));
		assertEquals("Hugo_Symbol Variant_Classification HGVSp_Short", combo("gene_combobox") + " " + combo("varianttype_combobox") + " " + combo("aachange_combobox"));
	}

	@Test
	public void loadAndValidateMafOfTheStandardColumnsFindsThemByName() throws Exception {
		File dir = new File(work, "maf34");
		// A 34-column header without HGVSp_Short and a row trimmed to match; the gene and type
		// columns are still found by name.
		write(dir, "group.maf", String.join("\t", Arrays.copyOf(mafHeader().split("\t"), 34)), maf("KRAS", "Missense_Mutation", "TCGA-AA-0001-01A-11D", "").trim());
		load(gui, "maf34", dir, "MAF (TCGA)", "");
		assertEquals("Hugo_Symbol Variant_Classification", combo("gene_combobox") + " " + combo("varianttype_combobox"));
		assertEquals(1, ((javax.swing.JTabbedPane) get(gui, "tabbedPane")).getSelectedIndex());
	}

	@Test
	public void loadAndValidateReportsMissingFilesAndDifferingHeaders() throws Exception {
		onEdt(() -> {
			try {
				((javax.swing.JTextField) get(gui, "projectName_textfield")).setText("checks");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// With no input files, loading reports an error instead of going on.
		CountDownLatch done = later(button(gui, "Load and validate files")::doClick);
		assertTrue(answer("DrabeTix: error", "OK").contains("Please add some annotated variant files to the list."));
		await(done);

		File dir = annovarProject("differing");
		// S3's three-column header differs from that of S1 and S2.
		write(dir, "S3.txt", "Chr\tStart\tGene", "chr1\t1\tKRAS");
		done = later(button(gui, "Add input directory...")::doClick);
		choose(dir);
		await(done);
		click(button(gui, "tab delimited"));
		done = later(button(gui, "Load and validate files")::doClick);
		String text = answer("DrabeTix: error", "OK");
		await(done);
		assertTrue(text, text.contains("The header of " + new File(dir, "S3.txt").getAbsolutePath() + " differs"));
		// The difference is also written to the log in a folder named after the project.
		assertTrue(read(new File(work, "checks/logfile.txt")).contains("S3.txt differs"));
	}

	@Test
	public void addAndRemoveSelectedMoveTooltipColumns() throws Exception {
		load(gui, "columns", annovarProject("columns"), "tab delimited", "");
		JList<?> headers = get(gui, "headers_list");
		// Indices 6 and 9 are Gene.refGene and cosmic_count; they are appended after the four
		// preselected columns.
		onEdt(() -> headers.setSelectedIndices(new int[] { 6, 9 }));
		click(button(gui, "-> Add selected ->"));
		assertEquals(Arrays.asList("Chr", "Start", "Ref", "Alt", "Gene.refGene", "cosmic_count"), list("selected_headers_list"));
		JList<?> selected = get(gui, "selected_headers_list");
		// Index 0 is Chr and index 4 is Gene.refGene; the remaining columns keep their order.
		onEdt(() -> selected.setSelectedIndices(new int[] { 0, 4 }));
		click(button(gui, "<- Remove selected <-"));
		assertEquals(Arrays.asList("Start", "Ref", "Alt", "cosmic_count"), list("selected_headers_list"));
	}

	@Test
	public void variantFilesStatisticsCountTheInput() throws Exception {
		load(gui, "stats", annovarProject("stats"), "tab delimited", "");
		CountDownLatch done = later(button(gui, "Variant files statistics")::doClick);
		String text = answer("DrabeTix", "Close");
		await(done);
		// From annovarProject: S1 has two nonsynonymous SNVs, one frameshift deletion and one
		// synonymous counted as other; S2 has one nonsyn, one frameshift insertion and a stopgain
		// as other; 4 + 3 = 7 in all.
		assertTrue(text, text.contains("S1: 4 variants (nonsyn 2, ins 0, del 1, other 1), 0 excluded"));
		assertTrue(text, text.contains("S2: 3 variants (nonsyn 1, ins 1, del 0, other 1), 0 excluded"));
		assertTrue(text, text.contains("All 2 files: 7 variants (nonsyn 3, ins 1, del 1, other 2), 0 excluded"));
	}

	@Test
	public void statisticsAndViewerNeedTheGeneAndVariantTypeColumns() throws Exception {
		File dir = new File(work, "unnamed");
		// None of these header names is recognised, so the gene combo box stays unselected.
		write(dir, "S1.txt", "chrom\tposition\tsymbol\tkind", "chr1\t1\tKRAS\tmissense");
		load(gui, "unnamed", dir, "tab delimited", "");
		assertEquals(-1, ((JComboBox<?>) get(gui, "gene_combobox")).getSelectedIndex());
		CountDownLatch done = later(button(gui, "Variant files statistics")::doClick);
		assertTrue(answer("DrabeTix: error", "OK").contains("Please select the gene column and the variant type column."));
		await(done);
		onEdt(() -> {
			try {
				((JComboBox<?>) get(gui, "gene_combobox")).setSelectedIndex(2);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		done = later(button(gui, "Create Interactive Viewer")::doClick);
		assertTrue(answer("DrabeTix: error", "OK").contains("Please select the gene column and the variant type column."));
		await(done);
		// No page is written when the check fails.
		assertFalse(new File(work, "out/unnamed/unnamed_output.html").exists());
	}

	@Test
	public void createInteractiveViewerWritesThePageAndOpensIt() throws Exception {
		File dir = annovarProject("viewer");
		// Loads with the phenotypes file from viewer_info, then adds cosmic_count as a tooltip
		// column.
		load(gui, "viewer", dir, "tab delimited", new File(work, "viewer_info/phenotypes.txt").getAbsolutePath());
		JList<?> headers = get(gui, "headers_list");
		onEdt(() -> headers.setSelectedIndices(new int[] { 9 }));
		click(button(gui, "-> Add selected ->"));
		// Removed first so that only this run's browser call can recreate it.
		opened.delete();
		click(button(gui, "Create Interactive Viewer"));
		File page = new File(work, "out/viewer/viewer_output.html");
		String html = read(page);
		// Totals: 7 = 3 nonsyn + 1 ins + 1 del + 2 other. S2's tooltip joins gene, type and change
		// with Chr, Start, Ref, Alt and cosmic_count, whose x makes that column text. The
		// phenotypes are gender and age only.
		for (String line : new String[] { "projectName =\"viewer\";", " var mut_total = 7;", " var mut_nonsyn = 3;", " var mut_ins = 1;", " var mut_del = 1;", " var mut_other = 2;",
				"data_from_file.push({ sid:\"S1\", alterations:\"KRAS:nonsyn,TP53:nonsyn,APC:del,TTN:other\"});",
				"data_from_file_tooltip.push({ sid:\"S2\", tooltip:\"PIK3CA,stopgain,PIK3CA:NM_006218:exon2:c.C262T:p.R88*,chr1,100,C,T,x\"});",
				"genes_from_file.push(\"KRAS\");", "genes_visible.push(\"PIK3CA\");", "genes_withhotspot.push(\"KRAS\");", "genes_withhotspot.push(\"TP53\");",
				"data_from_file_phenotypes.push({ sid:\"S1\", phenotypes:\"male,50\"});", "data_from_file_tooltip_header.push({name:\"cosmic_count\", type:\"text\" });",
				"pathways[\"PI3K\"] = \"PIK3CA PIK3R1 PTEN AKT1 MTOR TSC1 TSC2 \";", "var ncols=2;" }) {
			assertTrue(line, html.contains(line));
		}
		// APC's frameshift is not a hotspot, and the notes column, empty in every row, yields no
		// phenotype.
		assertFalse(html.contains("genes_withhotspot.push(\"APC\");"));
		assertFalse(html.contains("name: \"notes\""));
		// The viewer's scripts, styles and images are copied next to the page.
		for (String f : new String[] { "d3.min.js", "datatables.min.js", "datatables.min.css", "sort_both.png", "icon_1.jpg", "jscolor.min.js" }) {
			assertTrue(f, new File(page.getParentFile(), f).isFile());
		}
		// The browser script runs outside the program, so opened.txt is polled for up to about 10
		// seconds.
		for (int t = 0; t < 100 && !opened.exists(); t++) Thread.sleep(100);
		assertTrue(read(opened).contains(page.getAbsolutePath()));
		// The page also becomes the first entry of the recent-pages menu.
		assertEquals(page.getAbsolutePath(), ((HtmlRecentFile_AbstractAction) ((javax.swing.JMenu) get(gui, "menuRecentHTML")).getItem(0).getAction()).full_path_html);

		// an unnamed phenotype column before the named ones
		write(new File(work, "viewer_info"), "phenotypes.txt", "sample\t\tgender\tage\tnotes", "S1\tx\tmale\t50\t", "S2\ty\tfemale\t60\t");
		// The same page is rewritten, and the blank-named column's values x and y must not enter
		// the phenotypes.
		click(button(gui, "Create Interactive Viewer"));
		assertTrue(read(page).contains("data_from_file_phenotypes.push({ sid:\"S1\", phenotypes:\"male,50\"});"));
	}
}
