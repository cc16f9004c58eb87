package drabetix;

import java.util.Comparator;

/**
 * Compares phenotype values as numbers; a value that is no number throws NumberFormatException.
 */
public class CustomContinuousPhenotypeComparator implements Comparator<String> {

	public int compare(String a, String b) {
		return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
	}
}
