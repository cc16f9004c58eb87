package drabetix;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tab-delimited text with a header line (ANNOVAR tables, single-patient MAF files); lines starting with # are skipped.
 */
public class ParserANNOVAR extends ParserVariantFile {

	protected ArrayList<String> readHeader(BufferedReader in) throws Exception {
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			if (inputLine.length() == 0 || inputLine.startsWith("#")) continue;
			// Limit -1 keeps trailing empty columns, so the header has the same count as the data
			// rows.
			return new ArrayList<String>(Arrays.asList(inputLine.split("\t", -1)));
		}
		return null;
	}

	protected String[] readRow(String line, ArrayList<String> header) {
		// Limit -1 keeps empty trailing values so indexes line up with the header.
		return line.split("\t", -1);
	}
}
