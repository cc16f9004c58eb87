/*
 * Turns VCF lines into flat rows. readHeader collects the INFO key names from the ##INFO lines
 * before #CHROM and appends them to the seven fixed columns. readRow fills those extra columns
 * from each line's INFO field, so INFO keys work as ordinary columns for the shared parsing.
 */
package drabetix;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * VCF: the columns CHROM POS ID REF ALT QUAL FILTER, then each INFO key (##INFO lines) as a column of its own.
 */
public class ParserVCF extends ParserVariantFile {

	protected ArrayList<String> readHeader(BufferedReader in) throws Exception {
		ArrayList<String> info_keys = new ArrayList<String>();
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			if (inputLine.startsWith("##INFO=<ID=")) {
				// The key lies between "##INFO=<ID=" (11 characters) and the first comma, so
				// "##INFO=<ID=DP,Number=1,..." gives DP.
				info_keys.add(inputLine.substring(11, inputLine.indexOf(',')));
			} else if (inputLine.startsWith("#CHROM")) {
				// The leading # is dropped, and only CHROM to FILTER are kept; INFO, FORMAT and
				// sample columns are not.
				ArrayList<String> header = new ArrayList<String>(Arrays.asList(inputLine.substring(1).split("\t")).subList(0, 7));
				header.addAll(info_keys);
				return header;
			}
		}
		return null;
	}

	protected String[] readRow(String line, ArrayList<String> header) {
		String[] fields = line.split("\t", -1);
		HashMap<String, String> info = new HashMap<String, String>();
		// "DP=14;SOMATIC" gives DP 14, and SOMATIC maps to itself.
		for (String entry : fields[7].split(";")) {
			int eq = entry.indexOf('=');
			if (eq < 0) info.put(entry, entry); // a flag
			else info.put(entry.substring(0, eq), entry.substring(eq + 1));
		}
		// The copy keeps the first seven fields; every position from 7 on is overwritten, and keys
		// missing from this line become empty.
		String[] row = Arrays.copyOf(fields, header.size());
		for (int i = 7; i < header.size(); i++) {
			row[i] = info.containsKey(header.get(i)) ? info.get(header.get(i)) : "";
		}
		return row;
	}
}
