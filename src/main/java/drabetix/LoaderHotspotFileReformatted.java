package drabetix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hotspot file: one hotspot a line, the gene and the protein residue (e.g. KRAS G12), tab-separated;
 * lines starting with # are skipped.
 */
public class LoaderHotspotFileReformatted {

	/**
	 * Captures the reference residue and position: "p.G12D" gives "G" and "12".
	 */
	private static final Pattern residue = Pattern.compile("p\\.([A-Z*])(\\d+)");
	private HashSet<String> hotspots = new HashSet<String>(); // GENE residue

	public LoaderHotspotFileReformatted(String path) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.startsWith("#") || inputLine.trim().length() == 0) continue;
				String[] fields = inputLine.trim().split("\t");
				// A line with fewer than two fields throws, which ends loading; the hotspots read
				// before it are kept.
				hotspots.add(fields[0].toUpperCase() + " " + fields[1].trim());
			}
			in.close();
		} catch (Exception e) {
			D3O_exception.appendStringLogFile_software("Hotspot file not loaded: " + path);
		}
	}

	// true when a protein change (p.G12D) in aachange hits a hotspot of the gene
	public boolean isHotspot(String gene, String aachange) {
		Matcher m = residue.matcher(aachange);
		// Every match is tried, so any one of several listed changes can hit.
		while (m.find()) {
			// Example: gene "kras" with "p.G12D" looks up "KRAS G12".
			if (hotspots.contains(gene.toUpperCase() + " " + m.group(1) + m.group(2))) return true;
		}
		return false;
	}
}
