package drabetix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Phenotypes file: tab-delimited, lines starting with # skipped, a header (sample id, then one name a
 * phenotype), then one row a sample.
 */
public class ParserPhenotypes {

	private String file = "";
	public ArrayList<String> phenotypes_to_hide = new ArrayList<String>();

	public void setFile(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	// finds the phenotypes with no value in any row; a file that can't be read is reported and dropped
	public void loadPhenotypes() {
		// Cleared first, so an empty or unreadable file leaves nothing hidden.
		phenotypes_to_hide = new ArrayList<String>();
		if (file.length() == 0) return;
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String[] header = null;
			boolean[] has_value = null;
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Blank lines are not skipped; a blank first line becomes the header.
				if (inputLine.startsWith("#")) continue;
				String[] fields = inputLine.split("\t", -1);
				if (header == null) {
					header = fields;
					has_value = new boolean[header.length];
					continue;
				}
				// Column 0 is the sample id and is never hidden; values past the header's width
				// are ignored.
				for (int j = 1; j < fields.length && j < header.length; j++) {
					if (fields[j].trim().length() > 0) has_value[j] = true;
				}
			}
			in.close();
			for (int j = 1; header != null && j < header.length; j++) {
				// Columns with an empty name are never hidden.
				if (!has_value[j] && header[j].trim().length() > 0) phenotypes_to_hide.add(header[j].trim());
			}
		} catch (Exception e) {
			new D3O_exception("Problems reading the phenotypes file " + file + ". The project goes on without phenotypes.");
			// Cleared so later loads skip the file and the project runs without phenotypes.
			file = "";
		}
	}
}
