/*
 * Checks the interactive viewer page end to end by driving the GUI to build the page for a
 * project, splicing a script in before the page's closing body tag and loading the result in
 * headless Chromium, which dumps its DOM. The script writes what it sees as JSON into a
 * data-result attribute on body. The test reads that attribute back out of the dumped DOM and
 * matches it against expected fragments, and it searches Chromium's stderr log for uncaught script
 * errors.
 */
package drabetix;

import static drabetix.GuiHelper.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The viewer page that Create Interactive Viewer makes, opened in headless Chromium. */
public class ViewerPageTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	// the driver hovers the first cell, recolours a phenotype, chooses a gene set and reports what the page shows
	static final String driver = "<script>\n"
			+ "function hover(el) { el.dispatchEvent(new MouseEvent('mousemove', { bubbles: true })); return document.getElementById('tooltip').innerHTML; }\n"
			+ "var out = { cells: document.querySelectorAll('rect.cell').length, phenotypeCells: document.querySelectorAll('rect.phenotype').length,\n"
			+ "  cellTooltip: hover(document.querySelector('rect.cell')), phenotypeTooltip: hover(document.querySelector('rect.phenotype')),\n"
			+ "  genes: Array.from(document.querySelectorAll('text.gene')).map(function(t) { return t.textContent; }).join('|'),\n"
			+ "  title: document.getElementById('title').textContent, counts: document.getElementById('counts').textContent,\n"
			+ "  tableRows: document.querySelectorAll('#variants_table tbody tr').length, tableHeader: document.querySelector('#variants_table thead').textContent,\n"
			+ "  pickers: document.querySelectorAll('#button_color_labels2 button').length };\n"
			+ "updatePhenotype({ valueElement: { id: 'pick...col...gender...male' }, toHEXString: function() { return '#000000'; } });\n"
			+ "out.recoloured = document.querySelectorAll('rect.phenotype[fill=\"#000000\"]').length;\n"
			+ "var select = document.getElementById('pathway_select'); select.value = 'PI3K'; select.dispatchEvent(new Event('change'));\n"
			+ "out.pathway = document.getElementById('pathway_genes').textContent + ' / ' + document.querySelectorAll('rect.cell').length;\n"
			+ "document.body.setAttribute('data-result', JSON.stringify(out));\n</script>\n</body>";

	@Test
	public void theViewerPageShowsTheProjectWithNoScriptError() throws Exception {
		DrabeTix_gui gui = start();
		load(gui, "page", annovarProject("page"), "tab delimited", new File(work, "page_info/phenotypes.txt").getAbsolutePath());
		click(button(gui, "Create Interactive Viewer"));
		File page = new File(work, "out/page/page_output.html");
		File driven = new File(page.getParentFile(), "driven.html");
		// Swapping the driver in for "</body>" makes it run after all page content and scripts, so
		// the elements and functions it calls already exist; the driver supplies its own closing
		// "</body>".
		Files.write(driven.toPath(), read(page).replace("</body>", driver).getBytes());

		// A fresh temporary profile keeps each run apart from any existing Chromium profile.
		File profile = Files.createTempDirectory("chromium").toFile();
		// --dump-dom prints the serialised DOM to stdout once the page has loaded, and stderr goes
		// to chromium.log so script errors can be searched afterwards.
		Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--enable-logging=stderr",
				"--user-data-dir=" + profile, "--dump-dom", driven.toURI().toString()).redirectError(new File(work, "chromium.log")).start();
		// Stdout is read in full before waitFor so the process cannot stall on a full output pipe.
		String dom = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		String log = read(new File(work, "chromium.log"));
		assertFalse(log, log.contains("Uncaught"));
		// The attribute value comes back entity-escaped; &amp; is undone last so that "&amp;lt;"
		// becomes "&lt;" rather than "<". If data-result is absent, indexOf gives -1 and substring
		// throws, which fails the test.
		String result = dom.substring(dom.indexOf("data-result=")).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		// Fragments are matched as substrings, so the "|" around gene names pins them inside the
		// joined gene list, with "KRAS *" first.
		for (String expected : new String[] { "\"cells\":12", "\"phenotypeCells\":4", "\"genes\":\"KRAS *|", "|TP53 *|", "|TTN", "|EGFR", "|PIK3CA", "|APC",
				" KRAS</b><br>Variant Type: nonsynonymous SNV, Variant: KRAS:NM_004985:exon2:c.G3", ", Chr: chr1, Start: 100, Ref: C, Alt: T\"",
				"<br>gender: ", "\"title\":\"page\"", "7 variants in 6 genes and 2 samples: 3 nonsynonymous, 1 insertions, 1 deletions, 2 other",
				"\"tableRows\":7", "\"tableHeader\":\"Sample IDGeneVariant TypeVariantChrStartRefAlt\"", "\"pickers\":4", "\"recoloured\":1",
				"\"pathway\":\"PI3K: PIK3CA PIK3R1 PTEN AKT1 MTOR TSC1 TSC2 / 2\"" }) {
			assertTrue(expected + " in " + result, result.contains(expected));
		}
	}
}
