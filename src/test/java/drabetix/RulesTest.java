/*
 * Checks the rules that parsing and the viewer follow, mostly on ParserANNOVAR and the hotspot
 * loader directly and twice through the window. The cases are which variant types count or are
 * excluded, how the gene limit cuts the loaded genes, how hotspots match, the error for a MAF
 * without its patient column, and how phenotype columns get a type. Each test writes its own
 * fixture folder under the working directory. tearDown disposes all windows and puts the static
 * gene limit back to 1000, because one test lowers it and later tests share the value.
 */
package drabetix;

import static drabetix.GuiHelper.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Test;

/** The rules that loading and the viewer rest on. */
public class RulesTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
		D3O_advancedoptions.max_genes = 1000;
	}

	// a parser over the files, with the format's usual mandatory columns
	private ParserANNOVAR parser(File dir, String... names) throws Exception {
		// Prepares a parser in the same order the window does: output folder, column headers read
		// from the files, then the three mandatory columns.
		ParserANNOVAR parser = new ParserANNOVAR();
		parser.setOutputFolder(dir);
		ArrayList<String> files = new ArrayList<String>();
		for (String n : names) files.add(new File(dir, n).getAbsolutePath());
		// The test requires header loading to return an empty list for these files before it goes
		// on.
		assertEquals(0, parser.loadFromFiles_column_headers(files).size());
		JComboBox<String> gene = new JComboBox<String>(parser.getColumnHeaders().toArray(new String[0]));
		JComboBox<String> type = new JComboBox<String>(parser.getColumnHeaders().toArray(new String[0]));
		JComboBox<String> aachange = new JComboBox<String>(parser.getColumnHeaders().toArray(new String[0]));
		// All three combo boxes start with nothing selected, so no mandatory column is chosen by
		// hand.
		gene.setSelectedIndex(-1);
		type.setSelectedIndex(-1);
		aachange.setSelectedIndex(-1);
		parser.setMandatoryColumns_fromSelectedColumns(gene, type, aachange);
		return parser;
	}

	@Test
	public void variantClassesAndExclusions() throws Exception {
		File dir = new File(work, "classes");
		// Seven rows with one gene each, using variant type names spelled in several different
		// ways.
		write(dir, "S1.txt", annovar_header, annovar("A", "Missense_Mutation", "", "1"), annovar("B", "nonframeshift insertion", "", "1"),
				annovar("C", "In_Frame_Del", "", "1"), annovar("D", "Nonsense_Mutation", "", "1"), annovar("E", "3'UTR", "", "1"),
				annovar("F", "silent", "", "1"), annovar("G", "Frame_Shift_Ins", "", "1"));
		ParserANNOVAR parser = parser(dir, "S1.txt");
		String text = parser.fileStatistics(new ArrayList<String>(Arrays.asList(new File(dir, "S1.txt").getAbsolutePath())), null);
		// Seven rows are expected to split into five counted (1 nonsyn + 2 ins + 1 del + 1 other)
		// and two excluded.
		assertTrue(text, text.startsWith("S1: 5 variants (nonsyn 1, ins 2, del 1, other 1), 2 excluded"));
	}

	@Test
	public void maxGenesCapsTheLoadedGenesAndMaxgenesTheVisibleOnes() throws Exception {
		File dir = new File(work, "cap");
		// S1 has TP53, KRAS and APC once each; S2 has kras in lower case and APC twice, so KRAS is
		// in both samples, APC is in both with three rows, and TP53 is in S1 only.
		write(dir, "S1.txt", annovar_header, annovar("TP53", "missense", "", "1"), annovar("KRAS", "missense", "", "1"), annovar("APC", "missense", "", "1"));
		write(dir, "S2.txt", annovar_header, annovar("kras", "missense", "", "1"), annovar("APC", "missense", "", "1"), annovar("APC", "stopgain", "", "1"));
		ParserANNOVAR parser = parser(dir, "S1.txt", "S2.txt");
		// A limit of two must drop one of the three genes; tearDown restores it.
		D3O_advancedoptions.max_genes = 2;
		ArrayList<String> files = new ArrayList<String>(Arrays.asList(new File(dir, "S1.txt").getAbsolutePath(), new File(dir, "S2.txt").getAbsolutePath()));
		ArrayList<String> out = parser.createD3input(null, files, new ArrayList<LoaderHotspotFileReformatted>(), new LoaderGenePathwaysFile(""), 1, "", "", "");
		assertTrue(D3O_advancedoptions.more_genes_available_in_original_source_files);
		// The gene-level keys keep KRAS and APC and drop TP53, the only gene found in a single
		// sample, and lower-case kras is counted under KRAS.
		assertEquals(Arrays.asList("KRAS", "APC"), new ArrayList<String>(parser.hash_overall_unique_gene_withVariantCount_geneLevel.keySet()));
		// Sorted by variant count, APC with three rows comes before KRAS with two.
		assertEquals(Arrays.asList("APC", "KRAS"), new ArrayList<String>(ParserVariantFile.sortByValue(parser.hash_overall_unique_gene_withVariantCount_variantLevel).keySet()));
		assertEquals("KRAS" + System.lineSeparator(), read(new File(out.get(3))));
		// The totals start 5, 4, 0, 0, 1: five variants of the two kept genes (2 KRAS + 3 APC),
		// four missense counted as nonsyn and the stopgain as other.
		assertTrue(read(new File(out.get(1))).startsWith("5\t4\t0\t0\t1"));
		assertFalse(read(new File(out.get(2))).contains("TP53"));
	}

	@Test
	public void hotspotsMatchTheGeneAndTheProteinResidue() throws Exception {
		// Reads the first hotspot file from .supportFiles in the working directory.
		LoaderHotspotFileReformatted hotspots = new LoaderHotspotFileReformatted(new File(work, ".supportFiles/hotspots_1.txt").getPath());
		// A match is expected to need both the gene, in any letter case, and the protein position
		// with its reference residue: NRAS p.G12D fails on the gene, and KRAS p.G14D fails on the
		// position.
		assertTrue(hotspots.isHotspot("KRAS", "KRAS:NM_004985:exon2:c.G35A:p.G12V,KRAS:NM_033360:exon2:c.G35A:p.G12V"));
		assertTrue(hotspots.isHotspot("braf", "p.V600E"));
		assertFalse(hotspots.isHotspot("KRAS", "p.G14D"));
		assertFalse(hotspots.isHotspot("NRAS", "p.G12D"));
		assertFalse(hotspots.isHotspot("TP53", "TP53:NM_000546:exon7:c.R248T:p.P250L"));
	}

	@Test
	public void aMafWithoutThePatientColumnIsReported() throws Exception {
		DrabeTix_gui gui = start();
		File dir = new File(work, "maf_nopatient");
		// The header renames Tumor_Sample_Barcode, so the file has no patient column.
		write(dir, "group.maf", VariantFilesTest.mafHeader().replace("Tumor_Sample_Barcode", "Barcode"), VariantFilesTest.maf("KRAS", "Missense_Mutation", "TCGA-AA-0001-01A", "p.G12D"));
		// load runs on its own thread because its click blocks on the error dialog, which this
		// thread has to answer.
		new Thread(() -> {
			try {
				load(gui, "nopatient", dir, "MAF (TCGA)", "");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		String text = answer("DrabeTix: error", "OK");
		assertTrue(text, text.contains("Patient ID column not found in MAF file."));
	}

	@Test
	public void numericAndTextColumnsOfPhenotypesAndTooltips() throws Exception {
		DrabeTix_gui gui = start();
		File dir = new File(work, "types");
		String phenotypes = "sample\tage\tstage";
		for (int i = 1; i <= 5; i++) {
			write(dir, "S" + i + ".txt", annovar_header, annovar("KRAS", "missense", "p.G12D", String.valueOf(i)));
			// Five samples with ages 50 to 90 in steps of 10, so the median is 70, and a stage
			// column that is text.
			phenotypes += "\nS" + i + "\t" + (40 + 10 * i) + "\tStage " + i;
		}
		File ph = write(new File(work, "types_info"), "ph.txt", phenotypes);
		load(gui, "types", dir, "tab delimited", ph.getAbsolutePath());
		javax.swing.JList<?> headers = get(gui, "headers_list");
		// Index 9 is cosmic_count, the tenth header column.
		onEdt(() -> headers.setSelectedIndices(new int[] { 9 }));
		click(button(gui, "-> Add selected ->"));
		click(button(gui, "Create Interactive Viewer"));
		String html = read(new File(work, "out/types/types_output.html"));
		// age is all numbers and so becomes continuous, with min 50, median 70 and max 90; stage
		// is text and so becomes discrete, with a colour per value.
		assertTrue(html, html.contains("phenotypes.push({ name: \"age\", type: \"continuous\", options: { value_min: \"50\",  value_median: \"70\",  value_max: \"90\""));
		assertTrue(html.contains("phenotypes.push({ name: \"stage\", type: \"discrete\", options: { \"Stage 1\" : \"#"));
		// cosmic_count here holds only the numbers 1 to 5, so its tooltip column is typed number.
		assertTrue(html.contains("data_from_file_tooltip_header.push({name:\"cosmic_count\", type:\"number\" });"));
	}
}
