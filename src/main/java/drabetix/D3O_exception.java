package drabetix;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Error report: shows the message in an error dialog and writes it to the logs.
 */
public class D3O_exception extends Exception {

	private static final long serialVersionUID = 1L;
	static String logfile_software = System.getProperty("user.dir") + File.separator + "DrabeTix_logfile";
	static String logfile = null;

	/**
	 * Building the object already shows the dialog and writes the logs; it need not be thrown.
	 */
	public D3O_exception(String message) {
		super(message);
		report(message, message);
	}

	public D3O_exception(ArrayList<String> messages) {
		// The lines are joined into one message, one line each.
		this(ParserVariantFile.join(System.lineSeparator(), messages));
	}

	// the dialog shows the message, the logs get the stack trace
	public D3O_exception(Throwable ex) {
		super(ex);
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		report(String.valueOf(ex.getMessage()), errors.toString());
	}

	/**
	 * Both logs are written before the modal dialog blocks, so the text is on disk even if the
	 * dialog is never closed.
	 */
	private void report(String shown, String logged) {
		appendStringLogFile_software(logged);
		appendStringLogFile(logged);
		JOptionPane.showMessageDialog(null, shown, "DrabeTix: error", JOptionPane.ERROR_MESSAGE);
	}

	// the program's own log, started anew at each start
	static void createLogFile_software() {
		// Append false truncates the log of an earlier run.
		write(logfile_software, "DrabeTix log, started " + new Date(), false);
	}

	static void appendStringLogFile_software(String text) {
		write(logfile_software, text, true);
	}

	// logfile.txt in the parser's output folder
	static void createLogFile(ParserVariantFile parser) {
		// The output folder ends with a separator (setOutputFolder adds it), so the name is simply
		// appended.
		logfile = parser.getOutputFolder() + "logfile.txt";
		write(logfile, "DrabeTix project log, " + new Date(), false);
	}

	static void appendStringLogFile(String text) {
		// Nothing is written until createLogFile has named the project log.
		if (logfile != null) write(logfile, text, true);
	}

	static void appendStringLogFile(ArrayList<String> lines) {
		appendStringLogFile(ParserVariantFile.join(System.lineSeparator(), lines));
	}

	/**
	 * A failing write is ignored, so logging never raises a second error.
	 */
	private static void write(String file, String text, boolean append) {
		try {
			FileWriter writer = new FileWriter(file, append);
			writer.write(text + System.lineSeparator());
			writer.close();
		} catch (Exception e) {
		}
	}
}
