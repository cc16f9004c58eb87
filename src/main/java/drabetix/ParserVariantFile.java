/*
 * Reads a project's variant files through two format hooks, readHeader and readRow, supplied by
 * subclasses. loadFromFiles_column_headers takes the column list from the first readable file and
 * locates the position columns. The GUI then sets the gene, variant type, amino acid change and
 * tooltip columns. fileStatistics and createD3input both need the gene and variant type columns
 * set; they re-read every file, classify each row by variant type, and createD3input writes four
 * tab-delimited files into the output folder. Column indices, tooltip lists and count maps are
 * shared state between these calls, and createD3input also reads and sets static fields of
 * D3O_advancedoptions.
 */
package drabetix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

/**
 * Reads the annotated variant files of a project: their columns, statistics, and the input files of the viewer.
 */
public abstract class ParserVariantFile {

	// variant types left out (MAF's Variant_Classification values)
	static ArrayList<String> mutationToExclude = new ArrayList<String>(Arrays.asList("Silent", "Intron", "3'UTR", "5'UTR", "3'Flank", "5'Flank", "IGR", "RNA"));
	/**
	 * The order matches variantClass's results 0 to 3, and count arrays are indexed by it; result
	 * 4 means excluded and has no entry here.
	 */
	static final String[] classes = { "nonsyn", "ins", "del", "other" };

	// usual column names of ANNOVAR tables, MAF files and VCF files
	static final String[] chr_names = { "Chr", "Chromosome", "CHROM" };
	static final String[] start_names = { "Start", "Start_Position", "POS" };
	static final String[] ref_names = { "Ref", "Reference_Allele", "REF" };
	static final String[] alt_names = { "Alt", "ALT" };
	static final String[] gene_names = { "Gene.refGene", "Hugo_Symbol" };
	static final String[] varianttype_names = { "ExonicFunc.refGene", "Variant_Classification" };
	static final String[] aachange_names = { "AAChange.refGene", "HGVSp_Short" };

	/**
	 * -1 reads every data row; any other value stops each file after that many rows. Skipped blank
	 * and # lines are not counted.
	 */
	public int reducedLineCount = -1;
	/**
	 * Gene level counts the samples with at least one kept variant in the gene; variant level
	 * counts the kept variants. Both keep first-appearance order.
	 */
	public LinkedHashMap<String, Integer> hash_overall_unique_gene_withVariantCount_geneLevel = new LinkedHashMap<String, Integer>();
	public LinkedHashMap<String, Integer> hash_overall_unique_gene_withVariantCount_variantLevel = new LinkedHashMap<String, Integer>();
	/**
	 * Maps sample id to gene to entries of the form "class aachange", e.g. "nonsyn p.G12D".
	 */
	public LinkedHashMap<String, HashMap<String, ArrayList<String>>> hash_sample_gene_mutinfo = new LinkedHashMap<String, HashMap<String, ArrayList<String>>>();

	/**
	 * Once set, it ends with a separator, so output file names are appended to it directly.
	 */
	protected String outputFolder = "";
	protected ArrayList<String> column_headers = new ArrayList<String>();
	/**
	 * -1 means the column was not found or not chosen.
	 */
	protected int chr_column = -1, start_column = -1, ref_column = -1, alt_column = -1;
	protected int gene_column = -1, varianttype_column = -1, aachange_column = -1;
	/**
	 * Parallel to tooltip_columns_types: the entry at the same index holds that column's type.
	 */
	protected ArrayList<Integer> tooltip_columns = new ArrayList<Integer>();
	protected ArrayList<String> tooltip_columns_types = new ArrayList<String>();

	// reads up to the header line; returns the columns, or null when there is no header
	protected abstract ArrayList<String> readHeader(BufferedReader in) throws Exception;

	// one data line as values in the order of the header's columns
	protected abstract String[] readRow(String line, ArrayList<String> header);

	public void setOutputFolder(File dir) {
		outputFolder = dir.getAbsolutePath() + File.separator;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public ArrayList<String> getColumnHeaders() {
		return column_headers;
	}

	public int getChrColumn() {
		return chr_column;
	}

	public int getStartColumn() {
		return start_column;
	}

	public int getRefColumn() {
		return ref_column;
	}

	public int getAltColumn() {
		return alt_column;
	}

	public ArrayList<Integer> getTooltipColumns() {
		return tooltip_columns;
	}

	public ArrayList<String> getTooltipColumnsTypes() {
		return tooltip_columns_types;
	}

	// reads a file's header and, when rows is given, its data rows
	private ArrayList<String> read(String file, ArrayList<String[]> rows) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		ArrayList<String> header = readHeader(in);
		String inputLine;
		// The row cap is checked before readLine, so no line is consumed once the cap is reached.
		// With rows null, only the header is read.
		while (rows != null && header != null && (reducedLineCount < 0 || rows.size() < reducedLineCount) && (inputLine = in.readLine()) != null) {
			if (inputLine.length() == 0 || inputLine.startsWith("#")) continue;
			rows.add(readRow(inputLine, header));
		}
		in.close();
		return header;
	}

	/**
	 * Loads the columns of the first file and compares every other file's header with them.
	 * @return null when no header could be read, else the problems found (empty when none)
	 */
	public ArrayList<String> loadFromFiles_column_headers(ArrayList<String> files) {
		ArrayList<String> messages = new ArrayList<String>();
		// Set to null so that the first readable header becomes the reference for the other files.
		column_headers = null;
		for (String file : files) {
			ArrayList<String> header = null;
			try {
				// An exception, such as a missing file, counts the same as a file with no header.
				header = read(file, null);
			} catch (Exception e) {
			}
			// For files A (header X), B (unreadable) and C (header Y), the result holds two
			// messages and the columns are X.
			if (header == null) messages.add("The header of " + file + " cannot be read.");
			else if (column_headers == null) column_headers = header;
			else if (!header.equals(column_headers)) messages.add("The header of " + file + " differs from the first file's.");
		}
		// Written only to the project log, which needs createLogFile to have run first.
		D3O_exception.appendStringLogFile(messages);
		if (column_headers == null) {
			// An empty list keeps getColumnHeaders from returning null, while the null return
			// tells the caller that nothing was readable.
			column_headers = new ArrayList<String>();
			return null;
		}
		chr_column = find(chr_names);
		start_column = find(start_names);
		ref_column = find(ref_names);
		alt_column = find(alt_names);
		// The chosen columns and tooltip lists are cleared because their indices referred to the
		// previous header.
		gene_column = varianttype_column = aachange_column = -1;
		tooltip_columns = new ArrayList<Integer>();
		tooltip_columns_types = new ArrayList<String>();
		return messages;
	}

	/**
	 * Columns are scanned left to right and names are matched without regard to case, so the
	 * earliest matching column wins: for [Chromosome, Chr], chr_column is 0.
	 */
	private int find(String[] names) {
		for (int i = 0; i < column_headers.size(); i++) {
			for (String name : names) {
				if (column_headers.get(i).equalsIgnoreCase(name)) return i;
			}
		}
		return -1;
	}

	// the user's choice, or the format's usual column when none is chosen
	private int choose(JComboBox<String> combo, String[] names) {
		// Only an empty selection is filled in. The combo index is used as the column index, so
		// the combo must list the columns in header order.
		int usual = find(names);
		if (combo.getSelectedIndex() == -1 && usual >= 0 && usual < combo.getItemCount()) combo.setSelectedIndex(usual);
		return combo.getSelectedIndex();
	}

	public void setGeneColumn(JComboBox<String> combo) {
		gene_column = choose(combo, gene_names);
	}

	public void setVariantTypeColumn(JComboBox<String> combo) {
		varianttype_column = choose(combo, varianttype_names);
	}

	public void setAminoAcidChangeColumn(JComboBox<String> combo) {
		aachange_column = choose(combo, aachange_names);
	}

	public void setMandatoryColumns_fromSelectedColumns(JComboBox<String> gene, JComboBox<String> varianttype, JComboBox<String> aachange) {
		setGeneColumn(gene);
		setVariantTypeColumn(varianttype);
		setAminoAcidChangeColumn(aachange);
	}

	/**
	 * Names not found in the header are skipped. Types start as "text" and are worked out again by
	 * createD3input.
	 */
	public void setTooltipColumns_fromSelectedColumns(Object[] headerNames) {
		tooltip_columns = new ArrayList<Integer>();
		tooltip_columns_types = new ArrayList<String>();
		for (Object name : headerNames) {
			int index = column_headers.indexOf(name);
			if (index >= 0) {
				tooltip_columns.add(index);
				tooltip_columns_types.add("text");
			}
		}
	}

	private void checkMandatoryColumns() throws Exception {
		// The amino acid change column is optional; value() returns "" when it is -1.
		if (gene_column < 0 || varianttype_column < 0) {
			throw new Exception("Please select the gene column and the variant type column.");
		}
	}

	// the file's name up to its first dot
	static String sampleId(String file) {
		// "P01.tumor.txt" gives P01. Files whose names share that prefix are merged into one
		// sample by createD3input.
		return new File(file).getName().split("\\.")[0];
	}

	// 0 nonsyn, 1 ins, 2 del, 3 other, 4 excluded
	static int variantClass(String type) {
		for (String tocheck : mutationToExclude) {
			if (type.equalsIgnoreCase(tocheck)) return 4;
		}
		String t = type.toLowerCase();
		if (t.contains("nonsyn") || t.contains("missense")) return 0;
		if (t.contains("ins")) return 1;
		if (t.contains("del")) return 2;
		return 3;
	}

	private String value(String[] row, int column) {
		// A missing column (-1) or a short row gives "".
		return column >= 0 && column < row.length ? row[column].trim() : "";
	}

	/**
	 * Throws when the gene or variant type column is unset. The result has one line per file plus
	 * a total line. The progress steps are integer percentages, e.g. 33, 66 and 100 for three
	 * files.
	 */
	public String fileStatistics(ArrayList<String> files, ProgressBarFrame progressBar) throws Exception {
		checkMandatoryColumns();
		String text = "";
		int[] all = new int[5];
		for (int i = 0; i < files.size(); i++) {
			int[] counts = new int[5];
			ArrayList<String[]> rows = new ArrayList<String[]>();
			read(files.get(i), rows);
			for (String[] row : rows) {
				counts[variantClass(value(row, varianttype_column))]++;
			}
			text += sampleId(files.get(i)) + ": " + statistics(counts) + "\n";
			for (int c = 0; c < 5; c++) all[c] += counts[c];
			if (progressBar != null) progressBar.progress((i + 1) * 100 / files.size());
		}
		return text + "\nAll " + files.size() + " files: " + statistics(all) + "\n";
	}

	private String statistics(int[] counts) {
		// The variant total sums classes 0 to 3 only; excluded rows are reported separately.
		return (counts[0] + counts[1] + counts[2] + counts[3]) + " variants (nonsyn " + counts[0] + ", ins " + counts[1]
				+ ", del " + counts[2] + ", other " + counts[3] + "), " + counts[4] + " excluded";
	}

	/**
	 * Writes the viewer's input files into the output folder.
	 * @return null after reporting a problem, else [parse problems, variant types, tooltip, visible genes, hotspot genes]
	 */
	public ArrayList<String> createD3input(ProgressBarFrame progressBar, ArrayList<String> files, ArrayList<LoaderHotspotFileReformatted> hotspots,
			LoaderGenePathwaysFile genePathways, int maxgenes, String listgenes, String filegenes, String pathway) {
		try {
			checkMandatoryColumns();
			// Cleared so that a repeated run does not add to the previous counts.
			hash_overall_unique_gene_withVariantCount_geneLevel.clear();
			hash_overall_unique_gene_withVariantCount_variantLevel.clear();
			hash_sample_gene_mutinfo.clear();
			String problems = "";
			HashSet<String> genes_withhotspot = new HashSet<String>();
			// For each sample, in read order, the entries hold {gene, class name, tooltip line}.
			LinkedHashMap<String, ArrayList<String[]>> sample_variants = new LinkedHashMap<String, ArrayList<String[]>>(); // gene, class, tooltip line
			// Every type starts as "number" and drops to "text" at the first non-numeric value of
			// a kept variant. A column with no kept variant stays "number", and an empty value
			// counts as text.
			for (int t = 0; t < tooltip_columns.size(); t++) tooltip_columns_types.set(t, "number");

			for (int i = 0; i < files.size(); i++) {
				String sid = sampleId(files.get(i));
				// A second file with the same sample id adds to the existing sample.
				if (!hash_sample_gene_mutinfo.containsKey(sid)) {
					hash_sample_gene_mutinfo.put(sid, new HashMap<String, ArrayList<String>>());
					sample_variants.put(sid, new ArrayList<String[]>());
				}
				ArrayList<String[]> rows = new ArrayList<String[]>();
				read(files.get(i), rows);
				for (int r = 0; r < rows.size(); r++) {
					String[] row = rows.get(r);
					// Commas become semicolons because commas separate fields in the viewer's
					// files.
					String gene = value(row, gene_column).toUpperCase().replace(",", ";");
					String type = value(row, varianttype_column);
					String aachange = value(row, aachange_column);
					if (gene.length() == 0) {
						// r + 1 is the position among the data rows read, not the line number in
						// the file.
						problems += files.get(i) + ": variant " + (r + 1) + " has no gene." + System.lineSeparator();
						continue;
					}
					int c = variantClass(type);
					// Excluded variants are dropped before the hotspot check and the counts.
					if (c == 4) continue;
					// A gene is flagged if any hotspot file matches one of its variants.
					for (LoaderHotspotFileReformatted h : hotspots) {
						if (h.isHotspot(gene, aachange)) genes_withhotspot.add(gene);
					}
					HashMap<String, ArrayList<String>> genes = hash_sample_gene_mutinfo.get(sid);
					if (!genes.containsKey(gene)) {
						genes.put(gene, new ArrayList<String>());
						// The gene-level count rises only the first time a gene appears in a
						// sample. KRAS twice in sample A and once in B gives gene level 2 and
						// variant level 3.
						increment(hash_overall_unique_gene_withVariantCount_geneLevel, gene);
					}
					genes.get(gene).add(classes[c] + " " + aachange);
					increment(hash_overall_unique_gene_withVariantCount_variantLevel, gene);

					String tooltip = sid + "\t" + field(gene) + "\t" + field(type) + "\t" + field(aachange);
					for (int t = 0; t < tooltip_columns.size(); t++) {
						String v = value(row, tooltip_columns.get(t));
						tooltip += "\t" + field(v);
						if (!isNumber(v)) tooltip_columns_types.set(t, "text");
					}
					sample_variants.get(sid).add(new String[] { gene, classes[c], tooltip });
				}
				if (progressBar != null) progressBar.progress((i + 1) * 100 / files.size());
			}

			// keep the genes altered in most samples, up to max_genes
			List<String> ranked = new ArrayList<String>(sortByValue(hash_overall_unique_gene_withVariantCount_geneLevel).keySet());
			D3O_advancedoptions.more_genes_available_in_original_source_files = ranked.size() > D3O_advancedoptions.max_genes;
			for (String dropped : ranked.subList(Math.min(ranked.size(), D3O_advancedoptions.max_genes), ranked.size())) {
				hash_overall_unique_gene_withVariantCount_geneLevel.remove(dropped);
				hash_overall_unique_gene_withVariantCount_variantLevel.remove(dropped);
				for (HashMap<String, ArrayList<String>> genes : hash_sample_gene_mutinfo.values()) genes.remove(dropped);
			}
			// From here on, ranked holds only the kept genes.
			ranked = ranked.subList(0, Math.min(ranked.size(), D3O_advancedoptions.max_genes));

			// Counts only the variants that are written, that is, those of kept genes.
			int[] counts = new int[classes.length];
			String variantTypes = outputFolder + "variantTypes.txt", tooltips = outputFolder + "tooltip.txt";
			PrintWriter types_writer = new PrintWriter(variantTypes, "UTF-8");
			PrintWriter tooltip_writer = new PrintWriter(tooltips, "UTF-8");
			StringBuilder types_lines = new StringBuilder();
			String header = "Sample ID\tGene\tVariant Type\tVariant";
			for (int t : tooltip_columns) header += "\t" + column_headers.get(t);
			tooltip_writer.println(header);
			for (String sid : sample_variants.keySet()) {
				types_lines.append(sid);
				for (String[] v : sample_variants.get(sid)) {
					if (!hash_overall_unique_gene_withVariantCount_geneLevel.containsKey(v[0])) continue;
					// The class index is recovered from its name to count the variant.
					counts[Arrays.asList(classes).indexOf(v[1])]++;
					types_lines.append("\t" + v[0] + ":" + v[1]);
					tooltip_writer.println(v[2]);
				}
				types_lines.append(System.lineSeparator());
			}
			// The first line of variantTypes.txt holds the total and the four class counts. After
			// the header, each sample gets a line of its id followed by gene:class entries; a
			// sample left with no kept variant keeps a line holding only its id.
			types_writer.println((counts[0] + counts[1] + counts[2] + counts[3]) + "\t" + counts[0] + "\t" + counts[1] + "\t" + counts[2] + "\t" + counts[3]);
			types_writer.println("Sample ID\tAlterations");
			types_writer.print(types_lines);
			types_writer.close();
			tooltip_writer.close();

			String visible = outputFolder + "genesVisible.txt", hotspot = outputFolder + "genesHotspot.txt";
			PrintWriter visible_writer = new PrintWriter(visible, "UTF-8");
			PrintWriter hotspot_writer = new PrintWriter(hotspot, "UTF-8");
			for (int g = 0; g < ranked.size(); g++) {
				// maxgenes limits only the visible list. It is separate from the max_genes cap,
				// and the hotspot list is not limited by it.
				if (g < maxgenes) visible_writer.println(ranked.get(g));
				if (genes_withhotspot.contains(ranked.get(g))) hotspot_writer.println(ranked.get(g));
			}
			visible_writer.close();
			hotspot_writer.close();
			// The first element is the problem text, which is empty when there were none; the
			// others are the four file paths.
			return new ArrayList<String>(Arrays.asList(problems, variantTypes, tooltips, visible, hotspot));
		} catch (Exception e) {
			// Any failure, including an unset mandatory column, is shown and logged, and the
			// caller gets null.
			new D3O_exception(e);
			return null;
		}
	}

	private static void increment(Map<String, Integer> map, String key) {
		map.put(key, map.containsKey(key) ? map.get(key) + 1 : 1);
	}

	// a value as written into the viewer's files: commas split the fields there, empty values keep their place
	private static String field(String v) {
		// "" becomes ".", so the empty field keeps its place, and "a,b" becomes "a;b".
		return v.length() == 0 ? "." : v.replace(",", ";");
	}

	private static boolean isNumber(String v) {
		try {
			// Parsing follows Double.parseDouble, so "1e3" and "NaN" count as numbers, while ""
			// and "12%" do not.
			Double.parseDouble(v);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String join(String separator, ArrayList<String> parts) {
		return String.join(separator, parts);
	}

	// largest value first; equal values keep their order
	public static Map<String, Integer> sortByValue(Map<String, Integer> map) {
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
		// Collections.sort is stable, so {A=1, B=3, C=3} gives B, C, A.
		Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		LinkedHashMap<String, Integer> sorted = new LinkedHashMap<String, Integer>();
		for (Map.Entry<String, Integer> e : entries) sorted.put(e.getKey(), e.getValue());
		return sorted;
	}
}
