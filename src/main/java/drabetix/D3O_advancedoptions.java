/*
 * Lets the user edit two static parsing settings: the MAF column that names the patient, and the
 * cap on how many genes are kept. Other code reads them directly; for example, createD3input trims
 * its ranked genes to max_genes. The settings change only when OK is pressed.
 */
package drabetix;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog over the parsing options.
 */
public class D3O_advancedoptions {

	static String MAF_patientID_column = "Tumor_Sample_Barcode";
	static int max_genes = 1000;
	/**
	 * Set by createD3input to true when more genes were ranked than max_genes allowed, and to
	 * false otherwise.
	 */
	static boolean more_genes_available_in_original_source_files = false;

	public D3O_advancedoptions() {
		JTextField patient = new JTextField(MAF_patientID_column, 25);
		JTextField genes = new JTextField(String.valueOf(max_genes), 25);
		JPanel panel = new JPanel(new GridLayout(2, 2, 6, 6));
		panel.add(new JLabel("MAF patient ID column:"));
		panel.add(patient);
		panel.add(new JLabel("Maximum number of genes loaded:"));
		panel.add(genes);
		int selection = JOptionPane.showConfirmDialog(null, panel, "DrabeTix: advanced options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (selection != JOptionPane.OK_OPTION) return;
		try {
			// The number is parsed before the patient column is assigned, so a bad number leaves
			// both settings unchanged and only reports the error.
			max_genes = Integer.parseInt(genes.getText().trim());
			MAF_patientID_column = patient.getText().trim();
		} catch (NumberFormatException e) {
			new D3O_exception("The maximum number of genes must be a whole number.");
		}
	}
}
