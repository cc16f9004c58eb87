/*
 * Reads a gene sets file into a map from set name to genes that keeps the file's order.
 * getPathwayList returns the names in that order, and getGeneLists returns a set's genes, or an
 * empty list for an unknown name. If reading fails, this is only noted in the program log, and the
 * sets read before the failure are kept.
 */
package drabetix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Gene sets file: one set a line, its name then its genes, tab-separated; lines starting with # are skipped.
 */
public class LoaderGenePathwaysFile {

	private LinkedHashMap<String, ArrayList<String>> pathways = new LinkedHashMap<String, ArrayList<String>>();

	public LoaderGenePathwaysFile(String path) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.startsWith("#") || inputLine.trim().length() == 0) continue;
				String[] fields = inputLine.trim().split("\t");
				// A repeated name replaces the earlier genes but keeps the first position. A line
				// holding only a name gives an empty list. For example, "Apoptosis\tBAX\tBCL2"
				// maps Apoptosis to [BAX, BCL2].
				pathways.put(fields[0], new ArrayList<String>(Arrays.asList(fields).subList(1, fields.length)));
			}
			in.close();
		} catch (Exception e) {
			D3O_exception.appendStringLogFile_software("Gene sets file not loaded: " + path);
		}
	}

	public String[] getPathwayList() {
		return pathways.keySet().toArray(new String[0]);
	}

	public ArrayList<String> getGeneLists(String name) {
		return pathways.containsKey(name) ? pathways.get(name) : new ArrayList<String>();
	}
}
