package drabetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A large class to create the Graphical User interface with java Swing
 */
public class DrabeTix_gui {

	// Software refs
	private static final String toolname = "DrabeTix"  ;
	/**
	 * The Updates action compares this string with the second line of the server's version file.
	 * Any difference, newer or older, counts as a new release.
	 */
	private static final String toolversion = "1.0" ;

	// params
	private boolean DEBUG_FLAG = false;

	// Files
	protected static final String base_url=System.getProperty("drabetix.base_url","https://support-files.example/");
	/**
	 * An empty path made absolute is the JVM working directory. It is the base for the support
	 * folder, the default output folder and the per-patient MAF split folder.
	 */
	private static Path currentRelativePath = Paths.get("");
	/**
	 * Resolved once, when the class loads, under the working directory of that moment. Every
	 * support file and every loader reads from here.
	 */
	protected static String supportFiles_folder = currentRelativePath.toAbsolutePath().toString()+"/.supportFiles";
	/**
	 * Gene-set file, read by LoaderGenePathwaysFile at startup and again after each support-file
	 * update.
	 */
	private String pathwaygenelist_file_name = "geneset_list.txt";
	/**
	 * Release notes: the first line is a header, the second line is the number of numbered hotspot
	 * files, and the rest is note text. Lines starting with "#" are shown as separator rules.
	 */
	private String releaseNotes_file_name = "DrabeTix_releaseNotes.txt";
	/**
	 * Software version file: the first line is a header, the second line is the released version,
	 * and the rest lists features.
	 */
	private String softwareUpdate_file_name = "DrabeTix_softwareVersion.txt";
	/**
	 * Appended to a chosen save name unless the name already ends with exactly this suffix.
	 */
	protected String file_extension_project=".d3oproject";
	/**
	 * Dirty flag. Every editing listener sets it false; a completed save or load sets it true.
	 * check_everything_saved prompts only while it is false.
	 */
	protected boolean everything_saved=false;

	// support files
	private String pathwaygenelist_file_fullPath=supportFiles_folder+"/"+pathwaygenelist_file_name;
	/**
	 * Plain text, one absolute HTML path per line. Read when the menu is built and rewritten on
	 * every call to check_everything_saved.
	 */
	private String recentHTMLfiles_filename=supportFiles_folder+"/"+".recentHTMLfiles";

	// user prompts GUI
	private JFrame mainFrame =new JFrame(toolname + " (version "+toolversion+")");
	private JPanel inputPanel = new JPanel();
	private JPanel outputPanel = new JPanel();
	JTabbedPane tabbedPane = new JTabbedPane();
	private JList<String> headers_list =new JList<String>();
	private JList<String> selected_headers_list=new JList<String>(); 
	private JButton removeSelectedColumns,addSelectedColumns;
	/**
	 * Model behind the right-hand list of tooltip columns. It is replaced by a new instance on
	 * each validation and is shared with the add/remove buttons, save_project, open_project and
	 * the viewer build.
	 */
	protected DefaultListModel listModel_selected_headers_list =new DefaultListModel();
	/**
	 * Set by validation (or open_project) to ParserVCF or ParserANNOVAR. Null until then, and the
	 * viewer and statistics buttons return early while it is null.
	 */
	protected ParserVariantFile parser;
	/**
	 * Absolute paths of every input file. For MAF input these are the per-patient split files, not
	 * the originals.
	 */
	protected ArrayList<String> allsamples;
	protected ArrayList<String> allsamples2;
	private JComboBox<String> gene_combobox=new JComboBox<String>(); 
	private JComboBox<String> varianttype_combobox=new JComboBox<String>(); 
	private JComboBox<String> aachange_combobox=new JComboBox<String>(); 
	private JTextField projectName_textfield;
	JMenuBar menuBar;
	JMenu menu;
	JMenu submenu;
	private JMenu mnHelpUpdates;
	JMenuItem menuItem;
	private JTextField projectFolder_textfield;
	private ButtonGroup variantFilesFormat_group;
	private LoaderGenePathwaysFile genePathwaysFile;
	private JTextField phenotypes_File_textfield;
	private ParserPhenotypes parserPhenotypes;
	/**
	 * The hidden root holds one child per added directory, and each directory node holds file-name
	 * leaves. Joining a directory label with a leaf gives the full path.
	 */
	private JTree treeFilesAndDirs;
	private JPanel inputPanel_center;	
	private JPopupMenu m_popup;
	/**
	 * Used as a mutable x/y pair: width holds the x and height holds the y of the last right-click
	 * on the tree.
	 */
	private Dimension clickLocation;
	/**
	 * Null means no directory has been added in this session. The next add then clears the tree
	 * before inserting.
	 */
	protected File lastSelectedDirectory;
	private JRadioButton rdbtnTabDelimitedAnnovar;
	private JRadioButton rdbtnVcfAnnotatedBy;
	private JRadioButton rdbtnMaftcga;

	// variables
	protected String projectName=new String();
	/**
	 * Stays -1 until updateLocalHotspotCount runs; it is 0 when the release notes cannot be read.
	 * Loops over 1..n therefore add nothing in either case.
	 */
	static int number_hotspot_files=-1;
	/**
	 * Numbered hotspot files 1..n in order, followed by the user-defined file as the last entry.
	 * Rebuilt after a support-file update.
	 */
	private ArrayList<LoaderHotspotFileReformatted> hotspots_loaded;
	private JMenuItem menuItemUpdates;
	/**
	 * Starting folder for the save and load project dialogs. Each approved choice moves it to the
	 * chosen file's parent.
	 */
	protected File file_choosers_last_directory = new File("");
	private JButton btnLoadAndValidate;
	private JMenu menuView;
	private JMenu menuRecentHTML;
	/**
	 * Actions shown in the "Open recent HTML" menu. It is used to skip adding the same HTML twice,
	 * which relies on that action class's equals.
	 */
	private List<HtmlRecentFile_AbstractAction> recentMenuList = new ArrayList<HtmlRecentFile_AbstractAction>();
	private JMenuItem menuItemExit;
	/**
	 * Set false before validation and whenever the file tree changes; set true only at the end of
	 * a successful validation run. The viewer and statistics buttons require it.
	 */
	protected boolean project_file_loaded_and_validated;
	/**
	 * At most one progress thread is tracked; starting a new frame interrupts the previous one.
	 */
	Thread progressBarThread;
	/**
	 * The current progress window. Error paths dispose it before showing a message so it does not
	 * stay on screen.
	 */
	protected ProgressBarFrame progressBarFrame;	

	/**
	 * Graphical creation of "Processing" frame.
	 * @param owner
	 * @throws Exception
	 */
	void createAndShowProgressBarFrame(JFrame owner) throws Exception {
		// Stops the thread of the previous progress frame before a new one replaces it.
		if (progressBarThread!=null){
			progressBarThread.interrupt();
		}

		// A new frame is made on every call and is owned by the given window.
		progressBarFrame = new ProgressBarFrame(owner,toolname+": progress");

		// The frame is run as a Runnable on its own thread, separate from the caller's.
		progressBarThread=new Thread(progressBarFrame);
		progressBarThread.start();
	}       

	/**
	 * Progress extent.
	 * @param i is the current integer progress point
	 * @throws InterruptedException
	 */	
	void progress(int i) throws InterruptedException
	{	
		// Does nothing when no progress frame has been created yet.
		if (progressBarFrame !=null){
			// progress(i) and notifyAll must run while holding the frame's monitor; notifyAll
			// would throw IllegalMonitorStateException otherwise.
			synchronized (progressBarFrame) {
				progressBarFrame.progress(i);
				// Wakes any thread waiting on the frame's monitor so the new progress value is
				// picked up.
				progressBarFrame.notifyAll();
			}
		}
	}    

	/**
	 * GUI thread. Initialize the GUI.
	 */
	void initializeGUI(){

		// initialize
		if (progressBarFrame!=null){progressBarFrame.dispose();}

		// create log file
		D3O_exception.createLogFile_software();

		// All menus are built first and attached before the frame is sized. The panels are built
		// next, then support files are checked and loaded, and the window is shown last.
		menuBar = new JMenuBar();


		// File menu
		menu= new JMenu("File");
		menuBar.add(menu);

		// Clears every input field, the file tree, the combo boxes and both header lists, but only
		// after check_everything_saved returns 0 (saved, discarded or clean).
		menuItem= new JMenuItem(new AbstractAction("New") {
			public void actionPerformed(ActionEvent e) {
				int returned=check_everything_saved();
				if (returned==0){
					projectName_textfield.setText("");
					projectFolder_textfield.setText("");
					rdbtnTabDelimitedAnnovar.setSelected(true);
					phenotypes_File_textfield.setText("");
					allsamples=new ArrayList<String>();
					DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
					DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();
					// Removing the children and setting the same root again makes the tree model
					// reload, so the view empties.
					root.removeAllChildren();
					model.setRoot(root);
					gene_combobox.removeAllItems();
					varianttype_combobox.removeAllItems();
					aachange_combobox.removeAllItems();
					try{
						DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
						listModel.removeAllElements(); 
						DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
						listModel2.removeAllElements(); 
					}
					catch(Exception ex){}
				}
			}
		});
		// getMenuShortcutKeyMask gives Ctrl on most platforms and Command on macOS.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//new (CTRL+n)
		menu.add(menuItem);

		menuItem= new JMenuItem(new AbstractAction("Save project...") {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setCurrentDirectory(file_choosers_last_directory);
				int returnVal=fc.showSaveDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File file = fc.getSelectedFile();
					file_choosers_last_directory=file.getParentFile();

					// Extension including the dot, for example ".txt" from "run.txt", or "" when
					// the name has no dot.
					String fileExtension="";
					if (file.getName().lastIndexOf(".") != -1 ) {
						fileExtension=file.getName().substring(file.getName().lastIndexOf("."));
					}

					String fileName = file.getAbsolutePath();
					// Worked cases: "run" becomes "run.d3oproject", "run.d3oproject" is kept, and
					// "run.txt" becomes "run.txt.d3oproject".
					if (fileExtension.compareTo(file_extension_project) != 0) {
						fileName += file_extension_project;
					}
					// save_project reports its own errors; the flag is set true after the call
					// either way.
					save_project(fileName);
					everything_saved=true;
				}
			}
		});
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//save (CTRL+s)
		menu.add(menuItem);

		// Clears the same state as New before opening, so entries from the previous project do not
		// mix into the file tree that open_project rebuilds.
		menuItem= new JMenuItem(new AbstractAction("Load project...") {
			public void actionPerformed(ActionEvent e) {
				int returned=check_everything_saved();
				if (returned==0){
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(file_choosers_last_directory);
					int returnVal=fc.showOpenDialog(null);
					if(returnVal == JFileChooser.APPROVE_OPTION){
						projectName_textfield.setText("");
						projectFolder_textfield.setText("");
						rdbtnTabDelimitedAnnovar.setSelected(true);
						phenotypes_File_textfield.setText("");
						allsamples=new ArrayList<String>();
						DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
						DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();
						root.removeAllChildren();
						model.setRoot(root);
						gene_combobox.removeAllItems();
						varianttype_combobox.removeAllItems();
						aachange_combobox.removeAllItems();
						try{
							DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
							listModel.removeAllElements(); 
							DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
							listModel2.removeAllElements(); 
						}
						catch(Exception ex){}

						File file = fc.getSelectedFile();
						file_choosers_last_directory=file.getParentFile();
						String fileName = file.getAbsolutePath();
						// open_project also triggers validation, so after a successful load the
						// header lists and combo boxes are filled.
						open_project(fileName);
						everything_saved=true;
					}
				}
			}
		});
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//load (CTRL+o)
		menu.add(menuItem);

		// ------------------

		menu.addSeparator();

		// ------------------

		//Recent HTML files sub menu (recentMenuList)
		menuRecentHTML=new JMenu("Open recent HTML");
		// Entries come from recentHTMLfiles_filename; any read error, including a missing file on
		// first run, leaves the submenu empty.
		menu.add(menuRecentHTML);
		// Cleared because the submenu is rebuilt from the file each time the menus are created.
		recentMenuList.clear();
		try{
			String inputLine;
			BufferedReader in = new BufferedReader(new FileReader(recentHTMLfiles_filename));
			while ((inputLine = in.readLine()) != null) {		
				File existing=new File(inputLine);
				// Paths whose HTML file no longer exists are dropped from the menu, and so from
				// the file at its next rewrite.
				if (! existing.exists()) continue;
				String nameForMenu=inputLine;
				// The label keeps the first 10 characters (fewer if the path is shorter), then "
				// [...] ", then the last folder and file name.
				int start_dots=Math.min(10,nameForMenu.length());
				// Skipping the character before the last separator finds the separator ahead of
				// the last folder. For "/a/bb/project/P_output.html" the last separator is at 13,
				// the cut "/a/bb/projec" ends its last separator at 5, and the label becomes
				// "/a/bb/proj [...] /project/P_output.html".
				int last_dir_index=nameForMenu.substring(0,nameForMenu.lastIndexOf(File.separator)-1).lastIndexOf(File.separator);
				nameForMenu=nameForMenu.substring(0, start_dots)+" [...] "+nameForMenu.substring(last_dir_index);
				HtmlRecentFile_AbstractAction forRecent=new HtmlRecentFile_AbstractAction(nameForMenu,inputLine);
				recentMenuList.add(forRecent);
				menuRecentHTML.add(forRecent);
			}
			in.close();
		}
		catch(Throwable e){}

		// ------------------

		menu.addSeparator();

		// ------------------

		menuItem= new JMenuItem(new AbstractAction("Advanced options...") {
			public void actionPerformed(ActionEvent e) {
				// The options dialog is opened by its constructor; nothing is read back here.
				new D3O_advancedoptions();
			}
		});
		menu.add(menuItem);   


		// ------------------

		menu.addSeparator();

		// ------------------

		menuItemExit= new JMenuItem(new AbstractAction("Exit") {
			// Exit ends the JVM only when the user did not cancel the save prompt.
			public void actionPerformed(ActionEvent e) {
				int returned=check_everything_saved();
				if (returned==0){
					System.exit(0);
				}
			}
		});
		// The window close button calls this same item through doClick, so both routes share the
		// prompt.
		menuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//exit (CTRL+x)
		menu.add(menuItemExit);   


		menuView=new JMenu("View");
		menuItem= new JMenuItem(new AbstractAction("Increase font") {
			public void actionPerformed(ActionEvent e) {
				// New size is two points above the size stored in DrabeTix.currentFontSize,
				// applied through DrabeTix.setUIFont.
				DrabeTix.setUIFont(new FontUIResource(new Font("Arial", Font.PLAIN, DrabeTix.currentFontSize + 2)));
				SwingUtilities.updateComponentTreeUI(mainFrame);
			}
		});
		// The keypad plus and minus keys are bound, not the main-row keys.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//increase font (CTRL+plus)
		menuView.add(menuItem);
		menuItem= new JMenuItem(new AbstractAction("Decrease font") {
			public void actionPerformed(ActionEvent e) {
				DrabeTix.setUIFont(new FontUIResource(new Font("Arial", Font.PLAIN, DrabeTix.currentFontSize - 2)));
				SwingUtilities.updateComponentTreeUI(mainFrame);
			}
		});
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//decrease font (CTRL+minus)
		menuView.add(menuItem);
		menuBar.add(menuView);


		// ------------------

		mnHelpUpdates = new JMenu("Help");
		menuBar.add(mnHelpUpdates);

		// Builds one message from three sources in turn: a software version notice, the server
		// release notes, and the local release notes when nothing came from the server. It then
		// shows it in the update dialog.
		menuItemUpdates = new JMenuItem(new AbstractAction("Updates...") {
			public void actionPerformed(ActionEvent e) {
				String messageToPrint = new String();

				//add software update
				boolean jar_requires_update=false;
				try{
					URLConnection connection = new URL(base_url+softwareUpdate_file_name).openConnection();
					// 200 ms connect and read limits keep the menu responsive when the server is
					// unreachable. A timeout throws and the catch skips this part.
					connection.setConnectTimeout(200);
					connection.setReadTimeout(200);
					// Forces the request within those limits; the file is then read again through
					// openStream.
					connection.getContent();
					URL filesoftwareUpdate=new URL(base_url+softwareUpdate_file_name);
					BufferedReader in = new BufferedReader(new InputStreamReader(filesoftwareUpdate.openStream()));
					// The first line is a header and is discarded; the second line holds the
					// released version.
					String inputLine=in.readLine();//header
					inputLine=in.readLine();
					// For example, a server line "1.1" against "1.0" adds the notice and the
					// remaining feature lines; an identical line adds nothing.
					if (inputLine.compareTo(toolversion)!=0){
						messageToPrint += "-- !! NEW VERSION of DrabeTix has been released --" + System.lineSeparator();
						messageToPrint +="The new version includes the following features:"+ System.lineSeparator();
						while ((inputLine = in.readLine()) != null) {	
							// In the feature list, lines starting with "#" become dashed
							// separators and all other lines are copied as they are.
							if (inputLine.startsWith("#")){
								messageToPrint += "--------------------------" + System.lineSeparator();
							}
							else{
								messageToPrint+=inputLine+System.lineSeparator();
							}
						}								
						messageToPrint +=System.lineSeparator()+System.lineSeparator();
						jar_requires_update=true;
					}
					in.close();
				}
				catch (Exception ev){}

				// The dialog receives whether the software changed and the support-file status
				// from checkForUpdates: -1 when unreachable, otherwise the count of newer server
				// files.
				D3O_update updateDialog = new D3O_update(true,jar_requires_update,checkForUpdates());

				// Add hotspots release notes
				try{
					// Same short timeouts as above; on failure only the server notes are missing
					// from the message.
					URLConnection connection = new URL(base_url+releaseNotes_file_name).openConnection();
					connection.setConnectTimeout(200);
					connection.setReadTimeout(200);
					connection.getContent();
					URL fileReleaseNotes_hotspot=new URL(base_url+releaseNotes_file_name);
					BufferedReader in = new BufferedReader(new InputStreamReader(fileReleaseNotes_hotspot.openStream()));
					String inputLine=in.readLine();//header
					// The hotspot file count on the second line is skipped; only the note text
					// after it is shown.
					inputLine=in.readLine();//nfiles
					while ((inputLine = in.readLine()) != null) {	
						if (inputLine.startsWith("#")){
							messageToPrint+="--------------------------\n";
						}
						else{
							messageToPrint+=inputLine+"\n";
						}
					}
					in.close();
				}
				catch (Exception ev){
				}

				//nothing downloaded from the server: show the local release notes
				if (messageToPrint.length()==0){
					messageToPrint+="!!!!!!!!!!!!!!!\n";
					messageToPrint+="Problems downloading the LATEST Release Notes for the software.\n";
					messageToPrint+="Below you can find the Release Notes of the installed software and support files.\n";
					messageToPrint+="!!!!!!!!!!!!!!!\n";
					try{
						String inputLine;
						// Local fallback with the same layout: header, count, then notes. It is
						// used only when both downloads added nothing.
						BufferedReader in = new BufferedReader(new FileReader(supportFiles_folder+"/"+releaseNotes_file_name));
						inputLine=in.readLine();//header
						inputLine=in.readLine();//nfiles
						while ((inputLine = in.readLine()) != null) {	
							if (inputLine.startsWith("#")){
								messageToPrint+="--------------------------\n";
							}
							else{
								messageToPrint+=inputLine+"\n";
							}
						}
						in.close();
					}
					catch (Exception ev){
					}
				}

				// Text is added before the dialog is shown, then the user's choice is read after
				// setVisible returns.
				updateDialog.addReleaseText(messageToPrint);

				updateDialog.setVisible(true);	
				int return_value=updateDialog.getValue();
				// A return value of 1 forces a download of every support file and then removes the
				// orange highlight set at startup.
				if (return_value==1){
					updateSupportFiles(true);
					mnHelpUpdates.setBackground(UIManager.getColor("MenuBar.background"));
					mnHelpUpdates.setOpaque(true);
					menuItemUpdates.setBackground(UIManager.getColor("MenuItem.background"));
					menuItemUpdates.setOpaque(true);
				}
				updateDialog.dispose();

			}
		});
		mnHelpUpdates.add(menuItemUpdates);
		// Default colours at build time; the startup update check below may turn them orange.
		mnHelpUpdates.setBackground(UIManager.getColor("MenuBar.background"));
		mnHelpUpdates.setOpaque(true);
		menuItemUpdates.setBackground(UIManager.getColor("MenuItem.background"));
		menuItemUpdates.setOpaque(true);

		menuItem= new JMenuItem(new AbstractAction("Download example demo") {
			public void actionPerformed(ActionEvent e) {

				// ask to download folder
				JFileChooser demoFileChooser=new JFileChooser();
				// Only a folder is chosen; the demo is written into a "Demo_DrabeTix" subfolder of
				// it.
				demoFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				demoFileChooser.setCurrentDirectory(file_choosers_last_directory);
				int returnVal=demoFileChooser.showSaveDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION){

					// initialize GUI
					projectName_textfield.setText("");
					// Clears the same state as New, without the save prompt, before loading the
					// demo.
					projectFolder_textfield.setText("");
					rdbtnTabDelimitedAnnovar.setSelected(true);
					phenotypes_File_textfield.setText("");
					allsamples=new ArrayList<String>();
					DefaultTreeModel demoModel=(DefaultTreeModel) treeFilesAndDirs.getModel();
					DefaultMutableTreeNode demoRoot=(DefaultMutableTreeNode) demoModel.getRoot();
					demoRoot.removeAllChildren();
					demoModel.setRoot(demoRoot);
					gene_combobox.removeAllItems();
					varianttype_combobox.removeAllItems();
					aachange_combobox.removeAllItems();
					try{
						DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
						listModel.removeAllElements(); 
						DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
						listModel2.removeAllElements(); 
					}
					catch(Exception ex){}

					//to tab 0
					tabbedPane.setSelectedIndex(0);

					// WAIT cursor for the whole download; it is reset after both the success and
					// the error path.
					File path=demoFileChooser.getSelectedFile();
					mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// Any failure, including an HTTP code other than 200, is logged to the
					// software log and shown as a single connection message.
					try {
						//Download demo file
						String GDC_api_link=System.getProperty("drabetix.gdc_api_link","https://api.gdc.cancer.gov/data/");
						// Fixed identifier of the demo file, appended to the API link to form the
						// request URL.
						String UUID_demo_example="c999f6ca-0b24-4131-bc53-1665948f8e3f"; 
						String demo_name="TCGA_READ";
						// Resource name of the bundled phenotype file that accompanies the demo.
						String phenotype_filename="TCGA.READ_phenotypes.txt";

						// the file is requested by its UUID after /data/
						URL url = new URL(GDC_api_link+UUID_demo_example);

						// Reading the response code here sends the request; the body is read only
						// when the code is 200.
						HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
						int responseCode = httpConn.getResponseCode();

						// always check HTTP response code first
						if (responseCode == HttpURLConnection.HTTP_OK) {
							String fileName = "";
							// The saved file name must come from this header; a missing header or
							// no "filename=" gives an empty name and the exception below.
							String disposition = httpConn.getHeaderField("Content-Disposition");

							if (disposition != null) {
								// extracts file name from header field
								int index = disposition.indexOf("filename=");
								// index must be positive, so the header cannot start with
								// "filename=". For "attachment; filename=demo.maf.gz", splitting
								// the tail on "=" yields "demo.maf.gz".
								if (index > 0) {
									fileName = disposition.substring(index, disposition.length()).split("=")[1];
								}
							}
							// Without a name there is nowhere to save the download, so the whole
							// demo load stops here.
							if (fileName.length()==0) throw new Exception("Problems in HttpURLConnection response from "+GDC_api_link);

							// opens input stream from the HTTP connection
							InputStream inputStream = httpConn.getInputStream();
							// The downloaded file is stored compressed under the demo folder
							// before being expanded.
							String saveFilePath = path+File.separator+"Demo_DrabeTix"+File.separator+fileName;

							File makedir = new File(path+ File.separator+"Demo_DrabeTix"+File.separator);
							// Creates the demo folder and any missing parents; an existing folder
							// is reused.
							makedir.mkdirs();

							// opens an output stream to save into file
							FileOutputStream outputStream = new FileOutputStream(saveFilePath);

							int bytesRead = -1;
							// The body is copied in 4 KB chunks until read returns -1 at end of
							// stream.
							byte[] buffer = new byte[4096];
							while ((bytesRead = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, bytesRead);
							}

							outputStream.close();
							inputStream.close();
							httpConn.disconnect();

							// Unzip file under this directory
							BufferedReader in =new BufferedReader (new InputStreamReader (new GZIPInputStream(new FileInputStream(saveFilePath))));
							String inputLine;
							// The expanded copy drops the last three characters, so "demo.maf.gz"
							// becomes "demo.maf". Lines are rewritten with the platform line
							// separator.
							BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(makedir.getAbsolutePath()+File.separator+fileName.substring(0,fileName.length()-3)));
							while ((inputLine = in.readLine()) != null) {
								stream.write(inputLine.getBytes());
								stream.write(System.lineSeparator().getBytes()); 
							}
							stream.close();
							in.close();

							// delete gz file
							File toRemove=new File(saveFilePath);
							// Only the expanded file is kept; the compressed download is deleted.
							toRemove.delete();

							JOptionPane.showMessageDialog(null, "Demo file downloaded successfully!" );

							// Sets a default project name and the MAF format so the demo can be
							// validated at once.
							projectName_textfield.setText("Demo_DrabeTix_"+demo_name);
							rdbtnMaftcga.setSelected(true);

							//get phenotypes file from jar if not already present
							File local =new File(makedir.getParent()+File.separator+phenotype_filename);
							// An existing phenotype file next to the demo folder is kept; the
							// bundled copy is written only when none is there.
							if (!local.exists()){
								try{
									// openFile extracts the jar resource to a temp file that
									// Files.copy can read; a copy failure is ignored and the path
									// is still filled in.
									File src = openFile("/distributed_supportFiles/"+phenotype_filename);	
									File dst = new File(makedir.getParent()+File.separator+phenotype_filename);
									Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
								}
								catch (Exception ev){}
							}
							phenotypes_File_textfield.setText(local.getAbsolutePath());
							// The phenotype parser points at the same path shown in the text
							// field.
							parserPhenotypes.setFile(local.getAbsolutePath());

							//and load it into the tree
							{
								DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
								DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();

								// Mirrors "Add input directory": the first directory of a session
								// replaces the tree contents, and later ones are appended.
								if (lastSelectedDirectory == null){
									root.removeAllChildren();
								}
								lastSelectedDirectory = makedir.getAbsoluteFile();
								DefaultMutableTreeNode directory=new DefaultMutableTreeNode(makedir.getAbsolutePath());
								// Only regular files directly inside the demo folder are listed;
								// hidden names and subfolders are skipped below.
								File[] listOfFiles = makedir.listFiles(); 

								for (int i = 0; i < listOfFiles.length; i++) {
									String name=listOfFiles[i].getName();
									if ( name.startsWith(".") || listOfFiles[i].isDirectory() ){
										continue;
									}
									DefaultMutableTreeNode single_sample=new DefaultMutableTreeNode(name);
									directory.add(single_sample);
								}

								// insertNodeInto notifies the model, so the new directory row
								// appears without a full reload.
								model.insertNodeInto(directory,root,root.getChildCount());
								model.setRoot(root);
								treeFilesAndDirs.setEnabled(true);
								for (int i=0; i < treeFilesAndDirs.getRowCount();i++){
									treeFilesAndDirs.expandRow(i);
								}

								//clear combos
								try{
									gene_combobox.removeAllItems();
									varianttype_combobox.removeAllItems();
									aachange_combobox.removeAllItems();
									DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
									listModel.removeAllElements(); 
									DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
									listModel2.removeAllElements(); 
								}
								catch(Exception ex){}
							}
						} else {
							// A non-200 code is turned into an exception so the shared catch logs
							// it.
							throw new Exception("No file to download. The GDC server replied the following HTTP code: " +responseCode);
						}


					} catch (Exception ex) {
						// The full stack trace goes to the software log; the dialog shows only a
						// short message.
						StringWriter errors = new StringWriter();
						ex.printStackTrace(new PrintWriter(errors));
						D3O_exception.appendStringLogFile_software(errors.toString());	    		
						new D3O_exception("Problems downloading the demo file. Please check your internet connection and refer to "+toolname+"_logfile for more information about the error.");
					}	
					// Reached after both the success and the failure path, so the WAIT cursor
					// never stays.
					mainFrame.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		// Ctrl/Command+E starts the same demo download.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//demo (CTRL+e)
		mnHelpUpdates.add(menuItem);

		menuItem = new JMenuItem(new AbstractAction("About...") {
			public void actionPerformed(ActionEvent e) {
				new D3O_about();  
			}
		});
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));//about (CTRL+a)
		mnHelpUpdates.add(menuItem);


		// --------------------------------------
		// done with created menu and submenu, continue with the rest of the JFrame

		mainFrame.setJMenuBar(menuBar);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame is at most 1000×900 and at least 50 px smaller than the screen in each
		// direction. For a 1280×800 screen the size is 1000×750.
		Double h = Math.min(900.0, screenSize.getHeight()-50.0);
		Double w = Math.min(1000.0, screenSize.getWidth()-50.0);
		mainFrame.setSize(w.intValue(), h.intValue());
		mainFrame.getContentPane().setLayout(new BorderLayout());
		// Closing is handled by the listener below instead of by Swing, so the unsaved-changes
		// prompt can cancel it.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// Routes the close button through the Exit item: same save prompt, same exit.
				menuItemExit.doClick();
			}
		});

		//--------------------------------------------------


		outputPanel.setLayout(new BorderLayout(0, 20));		
		// The input tab holds the project info and format (top), the file tree (centre) and the
		// phenotype file and validate button (bottom).
		inputPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		inputPanel.setLayout(new BorderLayout());

		// Tab index 0 is the import wizard and index 1 the column selection; handlers switch
		// between them by these indices.
		tabbedPane.addTab("Data Import Wizard",null,inputPanel,"");
		tabbedPane.addTab("Specify Data Columns",null,outputPanel,"");
		mainFrame.getContentPane().add(tabbedPane,BorderLayout.CENTER);


		final JFileChooser fc=new JFileChooser();
		// Shared directory chooser for the output folder button when the native dialog is not
		// used.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);


		JPanel inputPanel_top=new JPanel();
		inputPanel_top.setBorder(new EmptyBorder(6, 0, 0, 0));
		inputPanel_top.setBackground(SystemColor.menu);

		JPanel inputPanel_bottom=new JPanel();
		inputPanel_bottom.setLayout(new BorderLayout());

		JPanel outputPanel_top=new JPanel();
		outputPanel_top.setBorder(new EmptyBorder(12, 12, 12, 12));
		// Three label/combo pairs for the gene, variant type and amino-acid change columns.
		outputPanel_top.setLayout(new GridLayout(3, 2,10,15));


		JPanel outputPanel_center=new JPanel();
		outputPanel_center.setBorder(new EmptyBorder(12, 12, 12, 12));

		JPanel outputPanel_bottom=new JPanel();
		outputPanel_bottom.setBorder(new EmptyBorder(12, 12, 12, 12));

		outputPanel.add(outputPanel_top,BorderLayout.NORTH);
		outputPanel.add(outputPanel_center,BorderLayout.CENTER);
		outputPanel.add(outputPanel_bottom,BorderLayout.SOUTH);




		JPanel inputPanel_phenotypes=new JPanel();
		inputPanel_phenotypes.setBorder(new EmptyBorder(6, 6, 6, 6));
		phenotypes_File_textfield=new JTextField();
		// Typing into any text field marks the project as unsaved.
		phenotypes_File_textfield.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				everything_saved=false;
			}
		});
		phenotypes_File_textfield.setColumns(40);
		// Created once and reused; each validation and each phenotype browse points it at a new
		// file through setFile.
		parserPhenotypes=new ParserPhenotypes();
		inputPanel_phenotypes.setLayout(new BorderLayout(0, 0));
		inputPanel_phenotypes.add(phenotypes_File_textfield,BorderLayout.CENTER);
		// Files-only chooser used for the phenotype file when the native dialog is not used.
		final JFileChooser phenotypesFileChooser = new JFileChooser();
		phenotypesFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);


		inputPanel.add(inputPanel_top,BorderLayout.NORTH);
		inputPanel_top.setLayout(new BorderLayout(6, 12));

		// Grouping keeps the three format buttons mutually exclusive; the validation handler
		// checks which one is set.
		variantFilesFormat_group=new ButtonGroup();
		
		JPanel panel_14 = new JPanel();
		panel_14.setBorder(new EmptyBorder(20, 0, 0, 0));
		inputPanel_top.add(panel_14, BorderLayout.CENTER);
		panel_14.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_13 = new JPanel();
		panel_14.add(panel_13, BorderLayout.CENTER);
		panel_13.setLayout(new GridLayout(3, 1, 0, 0));
		
		rdbtnTabDelimitedAnnovar = new JRadioButton("tab delimited");
		// A change to any format button marks the project unsaved, including changes made by New,
		// Load or the demo.
		rdbtnTabDelimitedAnnovar.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				everything_saved=false;
			}
		});
		panel_13.add(rdbtnTabDelimitedAnnovar);
		variantFilesFormat_group.add(rdbtnTabDelimitedAnnovar);
		
		rdbtnVcfAnnotatedBy = new JRadioButton("VCF");
		rdbtnVcfAnnotatedBy.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				everything_saved=false;
			}
		});
		panel_13.add(rdbtnVcfAnnotatedBy);
		rdbtnVcfAnnotatedBy.setEnabled(true);
		variantFilesFormat_group.add(rdbtnVcfAnnotatedBy);
		
		rdbtnMaftcga = new JRadioButton("MAF (TCGA)");
		rdbtnMaftcga.setSelected(false);
		rdbtnMaftcga.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				everything_saved=false;
			}
		});
		panel_13.add(rdbtnMaftcga);
		rdbtnMaftcga.setEnabled(true);
		variantFilesFormat_group.add(rdbtnMaftcga);
		
		JLabel lblAllTheMutation = new JLabel("All annotated files are in the following format:");
		panel_14.add(lblAllTheMutation, BorderLayout.WEST);
		lblAllTheMutation.setBorder(new EmptyBorder(6, 6, 6, 6));
		lblAllTheMutation.setVerticalAlignment(SwingConstants.TOP);

		JPanel projectPanel_center=new JPanel();
		inputPanel_top.add(projectPanel_center,BorderLayout.NORTH);
		projectPanel_center.setBorder(new TitledBorder(null, "Project info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		projectPanel_center.setLayout(new GridLayout(0, 1, 0, 6));
		JPanel panel_9 = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) panel_9.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		projectPanel_center.add(panel_9);
		
		JLabel lblProjectName = new JLabel("Project name:");
		panel_9.add(lblProjectName);
		projectName_textfield=new JTextField();
		projectName_textfield.setText("");
		projectName_textfield.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				everything_saved=false;
			}
		});
		panel_9.add(projectName_textfield);
		projectName_textfield.setColumns(40);


		JPanel panel_10 = new JPanel();
		projectPanel_center.add(panel_10);
		panel_10.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_5 = new JPanel();
		panel_5.setBorder(new EmptyBorder(6, 0, 6, 0));
		panel_10.add(panel_5, BorderLayout.CENTER);
		panel_5.setLayout(new BorderLayout(0, 0));
		projectFolder_textfield=new JTextField();
		// The panel has not been laid out yet, so its width and height are still zero at this
		// point.
		projectFolder_textfield.setMinimumSize(new Dimension(panel_5.getWidth(), panel_5.getHeight()));
		panel_5.add(projectFolder_textfield);
		projectFolder_textfield.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				everything_saved=false;
			}
		});
		projectFolder_textfield.setColumns(45);
		
		JPanel panel_6 = new JPanel();
		panel_10.add(panel_6, BorderLayout.WEST);
		JLabel lblProjectOutputFolder = new JLabel("Output folder (optional):");
		panel_6.add(lblProjectOutputFolder);
		JButton projectDir_button=new JButton("Select folder...");
		panel_6.add(projectDir_button);
		// Sets the optional output folder; when empty, validation and viewer creation use the
		// working directory.
		projectDir_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// native folder dialog on macOS, JFileChooser elsewhere
				try {
					// Throws ClassNotFoundException where this macOS-only class is absent, which
					// sends control to the JFileChooser fallback in the catch.
					Class.forName("com.apple.eawt.Application");
					// Makes the native dialog select folders instead of files; the property is set
					// back to false after the dialog closes.
					System.setProperty("apple.awt.fileDialogForDirectories", "true");
					FileDialog fd = new FileDialog(mainFrame);
					fd.setLocation(50, 50);
					fd.setVisible(true);
					// getFile is null when the dialog is cancelled, and then the field is left
					// unchanged.
					if (fd.getFile() != null){
						projectFolder_textfield.setText(fd.getDirectory()+fd.getFile());
						everything_saved=false;
					}
					System.setProperty("apple.awt.fileDialogForDirectories", "false");							
				}  catch (Throwable ex) {
					// Non-macOS path, and also the path taken for any other error thrown in the
					// native branch, because the catch is for Throwable.
					int returnVal=fc.showOpenDialog(null);
					if(returnVal == JFileChooser.APPROVE_OPTION){
						File file = fc.getSelectedFile(); //this is a directory
						projectFolder_textfield.setText(file.getAbsolutePath());
						everything_saved=false;
					} 
				} 
			}
		});

		inputPanel_bottom.add(inputPanel_phenotypes,BorderLayout.NORTH);


		JPanel panel_2 = new JPanel();
		inputPanel_phenotypes.add(panel_2, BorderLayout.WEST);

		JLabel phenotypes_file=new JLabel("Phenotypes file (optional): ");
		panel_2.add(phenotypes_file);
		JButton phenotypes_button=new JButton("Browse...");
		panel_2.add(phenotypes_button);
		// Chooses the optional phenotype file and points the phenotype parser at it.
		phenotypes_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Class.forName("com.apple.eawt.Application");
					// Set false so the native dialog picks a file rather than a folder.
					System.setProperty("apple.awt.fileDialogForDirectories", "false");
					FileDialog fd = new FileDialog(mainFrame);
					fd.setLocation(50, 50);
					fd.setVisible(true);
					if (fd.getFile() != null){
						File file = new File(fd.getDirectory()+fd.getFile());
						everything_saved=false;
						phenotypes_File_textfield.setText(file.getAbsolutePath());
						parserPhenotypes.setFile(file.getAbsolutePath());
					} 
				}  catch (Throwable ex) {
					// The fallback chooser starts in the working directory, or in the parent of
					// the last added input directory when there is one.
					if (lastSelectedDirectory==null){
						phenotypesFileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
					}
					else{
						phenotypesFileChooser.setCurrentDirectory(lastSelectedDirectory.getParentFile());
					}
					int returnVal=phenotypesFileChooser.showOpenDialog(null);
					if(returnVal == JFileChooser.APPROVE_OPTION){
						File file = phenotypesFileChooser.getSelectedFile();
						everything_saved=false;
						phenotypes_File_textfield.setText(file.getAbsolutePath());
						parserPhenotypes.setFile(file.getAbsolutePath());
					} 
				} 

			}
		});

		inputPanel.add(inputPanel_bottom,BorderLayout.SOUTH);




		JPanel panel_1 = new JPanel();
		inputPanel_bottom.add(panel_1, BorderLayout.SOUTH);
		// Validation: checks the name, the file list and the format, prepares the output folder,
		// reads headers into the lists and combo boxes, loads phenotypes and moves to the column
		// tab.
		btnLoadAndValidate = new JButton("Load and validate files");
		btnLoadAndValidate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Every early return below resets the cursor and disposes any progress frame
				// before showing its message.
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				// Cleared first so a failed run leaves the viewer and statistics buttons disabled.
				project_file_loaded_and_validated=false;
				//make sure project name present
				if (projectName_textfield.getText().length() == 0){
					// An empty project name stops validation before any file is read.
					if (progressBarFrame!=null) progressBarFrame.dispose();
					mainFrame.setCursor(Cursor.getDefaultCursor());
					new D3O_exception("Please provide a name for the project.");
					return;
				}
				//make sure input files added into list
				allsamples=new ArrayList<String>(); //full path
				// Full paths are rebuilt from the tree as directory label + separator + file name.
				DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
				DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();
				for (int i=0; i<root.getChildCount(); i++) {//directories
					DefaultMutableTreeNode dir = (DefaultMutableTreeNode) root.getChildAt(i);
					for (int j=0; j<dir.getChildCount(); j++) {
						DefaultMutableTreeNode file = (DefaultMutableTreeNode) dir.getChildAt(j);
						// For example, directory "/data/run1" with leaf "s1.txt" gives
						// "/data/run1/s1.txt".
						allsamples.add(dir.toString() +File.separator+ file.toString() ); 
					}		
				}
				// With no files in the tree there is nothing to parse, so validation stops.
				if (allsamples.size() == 0) {
					if (progressBarFrame!=null) progressBarFrame.dispose();
					mainFrame.setCursor(Cursor.getDefaultCursor());
					new D3O_exception("Please add some annotated variant files to the list.");
					return;
				}
				//make sure correct format selected
				if (rdbtnVcfAnnotatedBy.isSelected()==true){
					// Format is read from the radio buttons at click time, not from the saved
					// project.
					parser=new ParserVCF();
				}
				else if (rdbtnTabDelimitedAnnovar.isSelected()==true){
					// Tab-delimited input is read by ParserANNOVAR.
					parser=new ParserANNOVAR();
				}
				else if (rdbtnMaftcga.isSelected()==true){
					// MAF input is first split into per-patient files, which are then read as
					// tab-delimited through ParserANNOVAR.
					try {
						// The returned list is ordered by increasing file size; see
						// createSingleFiles.
						ArrayList<String>allsamples_split=createSingleFiles(allsamples);	
						parser=new ParserANNOVAR();
						// Splitting must give at least as many files as there were inputs; fewer
						// is treated as a failed split.
						if (allsamples_split.size() < allsamples.size()){
							if (progressBarFrame!=null) progressBarFrame.dispose();
							mainFrame.setCursor(Cursor.getDefaultCursor());
							new D3O_exception("Problems splitting the group MAF input file(s) into single-sample MAF."
									+"\n Make sure you selected the right file format and that you have writing permission in the local directory.");
							return;
						}
						else{
							// allsamples now holds the per-patient files in place of the original
							// MAF paths.
							allsamples.clear();
							allsamples.addAll(allsamples_split);
						}
					} catch (Throwable ex) {
						// A split exception is shown with its full stack trace in the message
						// dialog.
						StringWriter errors = new StringWriter();
						ex.printStackTrace(new PrintWriter(errors));
						String message="Problems splitting the group MAF input file(s) into single-sample MAF.\n\n";
						message+=errors.toString();
						if (progressBarFrame!=null) progressBarFrame.dispose();
						mainFrame.setCursor(Cursor.getDefaultCursor());
						new D3O_exception(message);
						return;
					} 
				}
				else{
					// None of the three formats is selected, for example after loading a project
					// saved with "-".
					if (progressBarFrame!=null) progressBarFrame.dispose();
					mainFrame.setCursor(Cursor.getDefaultCursor());
					new D3O_exception("Please select the file format (tab delimited, VCF, MAF).");
					return;
				}


				// create output folder for this project
				parser.reducedLineCount=-1;
				// Stores the name in the shared field; the viewer handler refreshes it again
				// before use.
				projectName=projectName_textfield.getText();
				String base_dir=projectFolder_textfield.getText();
				// Without an output folder the working directory is used. Project "My run" then
				// writes to <working dir>/My_run.
				if (base_dir.length()==0) base_dir=currentRelativePath.toAbsolutePath().toString();
				File dir = new File(base_dir + File.separator + simplifyName(projectName));
				// mkdir creates only the last level; an existing folder is reused.
				dir.mkdir();
				parser.setOutputFolder(dir);
				// The project log is created inside the output folder just set, so this must
				// follow setOutputFolder.
				D3O_exception.createLogFile(parser);

				//load headers
				ArrayList<String> errors=parser.loadFromFiles_column_headers(allsamples);
				// A null result means the headers could not be read at all and validation stops. A
				// non-empty list means warnings: they are shown and validation goes on.
				if (errors==null){
					errors=new ArrayList<String>();
					errors.add(0, "Errors loading the headers of the following files:");
					errors.addAll(allsamples);
					if (progressBarFrame!=null) progressBarFrame.dispose();
					mainFrame.setCursor(Cursor.getDefaultCursor());
					new D3O_exception(errors);
					return;
				}
				else if (errors.size()>0) {
					// Two notice lines are put in front of the per-file messages.
					errors.add(0,"WARNING: Errors loading the headers of the input files!\n");
					errors.add(1,"These may affect the output result. Please refer to the logfile.txt in the output directory for more information\n");
					if (progressBarFrame!=null) progressBarFrame.dispose();
					mainFrame.setCursor(Cursor.getDefaultCursor());
					new D3O_exception(errors);
				}

				// The left list shows every header in the parser's order, so list positions match
				// parser column indices.
				DefaultListModel listModel=new DefaultListModel();
				ArrayList<String> array_header=parser.getColumnHeaders();
				for(int i=0;i<array_header.size();i++) {	        	    
					listModel.addElement(array_header.get(i));
				}
				// The two column lists get new models here. The catches in the clearing code
				// elsewhere let the clearing run even when a list does not yet hold a
				// DefaultListModel.
				headers_list.setModel(listModel);
				// A fresh model replaces the shared field, so the add/remove buttons work on this
				// new list.
				listModel_selected_headers_list =new DefaultListModel();
				//preselect the mandatory columns found by the parser
				if (parser.getChrColumn()>=0){
					// Preselection happens only when the parser found a chromosome column; start,
					// ref and alt are added when found.
					listModel_selected_headers_list.addElement(array_header.get(parser.getChrColumn()));
					if (parser.getStartColumn()>-1){
						listModel_selected_headers_list.addElement(array_header.get(parser.getStartColumn()));}
					if (parser.getRefColumn()>-1){
						listModel_selected_headers_list.addElement(array_header.get(parser.getRefColumn()));}
					if (parser.getAltColumn()>-1){
						listModel_selected_headers_list.addElement(array_header.get(parser.getAltColumn()));}
					if (rdbtnMaftcga.isSelected()){
						// MAF input also preselects the headers at fixed positions 11 and 12.
						listModel_selected_headers_list.addElement(array_header.get(11));
						listModel_selected_headers_list.addElement(array_header.get(12));
					}
				}
				// The right-hand list is now bound to the fresh model created above.
				selected_headers_list.setModel(listModel_selected_headers_list);

				// All three combo boxes list every header, with nothing selected until autofill or
				// the user picks.
				gene_combobox.setModel(new DefaultComboBoxModel<String>(parser.getColumnHeaders().toArray(new String[0])));	
				varianttype_combobox.setModel(new DefaultComboBoxModel<String>(parser.getColumnHeaders().toArray(new String[0])));	
				aachange_combobox.setModel(new DefaultComboBoxModel<String>(parser.getColumnHeaders().toArray(new String[0])));
				// Index -1 clears the selection, which check_everything_saved and save_project
				// read as "none".
				gene_combobox.setSelectedIndex(-1);
				varianttype_combobox.setSelectedIndex(-1);
				aachange_combobox.setSelectedIndex(-1);

				// For MAF with at least 37 columns, the combo boxes are filled with the header
				// positions 0, 8 and 36. Position 36 is the last index of a 37-column header.
				// Positions 0 and 8 are the same columns read as gene and mutation type in
				// split_in_single_file.
				if (rdbtnMaftcga.isSelected() && array_header.size()>36){ //autofill MAF columns
					// Setting the index fires the item listeners, which mark the project unsaved.
					gene_combobox.setSelectedIndex(0);
					varianttype_combobox.setSelectedIndex(8);
					aachange_combobox.setSelectedIndex(36);
				}
				try{
					// The parser takes its columns from the current combo selections; an exception
					// here is reported as a header or format mismatch and stops validation.
					parser.setAminoAcidChangeColumn(aachange_combobox); 
					parser.setGeneColumn(gene_combobox);
					parser.setVariantTypeColumn(varianttype_combobox);
				}
				catch (Exception ex){
					if (progressBarFrame!=null) progressBarFrame.dispose();
					mainFrame.setCursor(Cursor.getDefaultCursor());
					new D3O_exception("Problems parsing the headers of the file. Please make sure you selected the right format of the input files.");
					return;
				}


				// The cursor is reset before the tab switch and phenotype loading.
				mainFrame.setCursor(Cursor.getDefaultCursor());

				//move to tab 1
				tabbedPane.setSelectedIndex(1);

				// Phenotypes are loaded after the headers. The field then shows whatever path the
				// phenotype parser kept after loading.
				parserPhenotypes.setFile(phenotypes_File_textfield.getText());
				parserPhenotypes.loadPhenotypes();
				phenotypes_File_textfield.setText(parserPhenotypes.getFile());
				// Reached only when no step above returned, so this enables the viewer and
				// statistics buttons.
				project_file_loaded_and_validated=true;

			}


		});
		panel_1.setLayout(new BorderLayout(0, 0));
		panel_1.add(btnLoadAndValidate, BorderLayout.EAST);
		
		JPanel panel_8 = new JPanel();
		FlowLayout flowLayout_5 = (FlowLayout) panel_8.getLayout();
		flowLayout_5.setAlignment(FlowLayout.RIGHT);
		panel_1.add(panel_8, BorderLayout.CENTER);

		JPanel panel_12 = new JPanel();
		panel_12.setBackground(Color.DARK_GRAY);
		inputPanel_bottom.add(panel_12, BorderLayout.CENTER);
		// This developer panel is hidden unless DEBUG_FLAG is set at construction.
		if (!DEBUG_FLAG) panel_12.setVisible(false);

		panel_12.setLayout(new GridLayout(0, 4, 0, 0));
		// Placeholder button on the hidden debug panel; it resets the lists and tree and selects
		// VCF.
		JButton btnLoadDemo = new JButton("DEMO button (placeholder)");
		panel_12.add(btnLoadDemo);
		btnLoadDemo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					gene_combobox.removeAllItems();
					varianttype_combobox.removeAllItems();
					aachange_combobox.removeAllItems();
					DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
					listModel.removeAllElements(); 
					DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
					listModel2.removeAllElements(); 
				}
				catch(Exception b){}

				// The list is created empty here, so the loop below adds no leaves and a single
				// unnamed directory node is inserted.
				allsamples2=new ArrayList<String>();
				DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
				DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();
				root.removeAllChildren();
				DefaultMutableTreeNode directory=new DefaultMutableTreeNode();
				for (int i=0; i<allsamples2.size();i++) {
					String file_name=allsamples2.get(i);
					int splithere=file_name.lastIndexOf("\\");
					directory.setUserObject(file_name.substring(0, splithere));
					DefaultMutableTreeNode single_sample=new DefaultMutableTreeNode(file_name.substring(splithere+1));
					directory.add(single_sample);
				}
				model.insertNodeInto(directory,root,root.getChildCount());
				model.setRoot(root);
				treeFilesAndDirs.setEnabled(true);
				for (int i=0; i < treeFilesAndDirs.getRowCount();i++){
					treeFilesAndDirs.expandRow(i);
				}


				phenotypes_File_textfield.setText("");
				// Selecting VCF here also fires the change listener and marks the project unsaved.
				rdbtnVcfAnnotatedBy.setSelected(true);

			}
		});
		btnLoadDemo.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnLoadDemo.setForeground(new Color(153, 0, 255));


		inputPanel_center=new JPanel();
		inputPanel_center.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Variant files:", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		inputPanel.add(inputPanel_center,BorderLayout.CENTER);
		inputPanel_center.setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(12, 0, 12, 0));
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		inputPanel_center.add(panel, BorderLayout.NORTH);

		JButton btnAddFilesInDirectory = new JButton("Add input directory...");
		// Reset on each build so the first directory added replaces any earlier tree content.
		lastSelectedDirectory=null;
		// Adds every regular, non-hidden file of a chosen folder as one directory node in the
		// tree.
		btnAddFilesInDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {  
				// Changing the input set invalidates any previous validation.
				project_file_loaded_and_validated=false;
				File dir = null; 
				boolean fileChooserApprove=false;
				// Same macOS detection as the output folder button: the native dialog when the
				// class loads, JFileChooser otherwise.
				try {
					Class.forName("com.apple.eawt.Application");
					System.setProperty("apple.awt.fileDialogForDirectories", "true");
					FileDialog fd = new FileDialog(mainFrame);
					fd.setLocation(50, 50);
					fd.setVisible(true);
					if (fd.getFile() != null){
						dir=new File(fd.getDirectory()+fd.getFile());
						fileChooserApprove=true;
					}
					System.setProperty("apple.awt.fileDialogForDirectories", "false");							
				}  catch (Throwable ex) {
					JFileChooser fc = new JFileChooser();
					// The chooser starts at the last added directory, or at the working directory
					// when none has been added yet.
					fc.setCurrentDirectory(lastSelectedDirectory);
					if (lastSelectedDirectory == null){
						fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
					}
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal=fc.showOpenDialog(null);
					if(returnVal == JFileChooser.APPROVE_OPTION){
						everything_saved=false;
						dir = fc.getSelectedFile(); //this is a directory
						fileChooserApprove=true;
					} 
				} 

				// Nothing changes when either dialog was cancelled.
				if (fileChooserApprove){
					DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
					DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();

					// The first directory of a session replaces the tree contents, such as the
					// entries of a freshly loaded project; later directories are appended.
					if (lastSelectedDirectory == null){
						root.removeAllChildren();
					}
					// Remembered so the next chooser opens here and so later adds append rather
					// than replace.
					lastSelectedDirectory = dir.getAbsoluteFile();
					DefaultMutableTreeNode directory=new DefaultMutableTreeNode(dir.getAbsolutePath());
					// Lists the folder one level deep; files in subfolders are not collected.
					File[] listOfFiles = dir.listFiles(); 

					for (int i = 0; i < listOfFiles.length; i++) {
						String name=listOfFiles[i].getName();
						// Hidden names (leading dot) and subfolders are skipped, so only plain
						// files become samples.
						if ( name.startsWith(".") || listOfFiles[i].isDirectory() ){
							continue;
						}
						DefaultMutableTreeNode single_sample=new DefaultMutableTreeNode(name);
						directory.add(single_sample);
					}

					// Appending at index childCount keeps directories in the order they were
					// added.
					model.insertNodeInto(directory,root,root.getChildCount());
					model.setRoot(root);
					treeFilesAndDirs.setEnabled(true);
					// Rows are counted again on each pass, so rows revealed by an expansion are
					// expanded too.
					for (int i=0; i < treeFilesAndDirs.getRowCount();i++){
						treeFilesAndDirs.expandRow(i);
					}

					// Headers and column choices from the previous file set are cleared so they
					// cannot be applied to the new one.
					try{
						gene_combobox.removeAllItems();
						varianttype_combobox.removeAllItems();
						aachange_combobox.removeAllItems();

						DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
						listModel.removeAllElements(); 
						DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
						listModel2.removeAllElements(); 
					}
					catch(Exception ex){}
				}
			}
		});
		panel.add(btnAddFilesInDirectory);


		// Disabled until a directory or project is loaded, which avoids interaction with an empty
		// tree.
		treeFilesAndDirs = new JTree();
		treeFilesAndDirs.setEnabled(false);
		// The root is hidden, so directories show as top-level rows with their files beneath.
		treeFilesAndDirs.setRootVisible(false);
		treeFilesAndDirs.setBorder(new EmptyBorder(12, 12, 12, 12));
		// Placeholder root; save_project, open_project and validation walk only its children.
		treeFilesAndDirs.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("HiddenRoot")));
		// A height of 0 lets the renderer decide each row's height, so the padded border below is
		// not clipped.
		treeFilesAndDirs.setRowHeight(0);

		// add padding around each tree row
		treeFilesAndDirs.setCellRenderer(new DefaultTreeCellRenderer() {
			// One shared 4-pixel border, reused for every rendered cell.
			private Border border = BorderFactory.createEmptyBorder(4,4,4,4);

			// Keeps the default label, icon and selection look, adding only the padding.
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,hasFocus);
				label.setBorder(border);
				return label;
			}
		});

		// Runs on an empty model, so it has no effect until rows exist.
		for (int i=0; i < treeFilesAndDirs.getRowCount();i++){
			treeFilesAndDirs.expandRow(i);
		}

		JScrollPane scrollPane=new JScrollPane(treeFilesAndDirs);	
		inputPanel_center.add(scrollPane,BorderLayout.CENTER);


		//----------------------
		// right-click menu to delete tree entries
		JMenuItem mi;
		// Right-click entry that removes the node under the cursor, either a single file or a
		// whole directory.
		mi = new JMenuItem( "Delete entry" );
		// The handler checks this command string, so the two must match.
		mi.setActionCommand("Delete");
		mi.addActionListener(new ActionListener() {   		
			public void actionPerformed( ActionEvent e ) {
				// Removing inputs invalidates validation; the header lists and combo boxes are
				// cleared below.
				project_file_loaded_and_validated=false;
				try{
					gene_combobox.removeAllItems();
					varianttype_combobox.removeAllItems();
					aachange_combobox.removeAllItems();

					DefaultListModel listModel=(DefaultListModel)headers_list.getModel();
					listModel.removeAllElements(); 
					DefaultListModel listModel2=(DefaultListModel)selected_headers_list.getModel();
					listModel2.removeAllElements(); 
				}
				catch(Exception ev){}
				//to get the proper node
				TreePath path = treeFilesAndDirs.getPathForLocation( clickLocation.width, clickLocation.height);
				// A click on empty space yields no path and nothing is removed.
				if (path == null) return;
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)path.getLastPathComponent( );
				// For a file leaf the parent is its directory; for a directory node the parent is
				// the hidden root, so the directory and its files go.
				if( e.getActionCommand( ).equals( "Delete" ) ) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)dmtn.getParent( ); 
					// The index is taken before removal so the parent can drop the child by
					// position.
					int nodeIndex = node.getIndex(dmtn);
					// Clears a directory's leaves; for a file leaf there are no children and this
					// has no effect.
					dmtn.removeAllChildren();
					node.remove(nodeIndex); 
					((DefaultTreeModel) treeFilesAndDirs.getModel()).nodeStructureChanged(dmtn); // tell the model the structure has changed
					for (int i=0; i < treeFilesAndDirs.getRowCount();i++){
						treeFilesAndDirs.expandRow(i);
					}
				}
			}
		});

		// The popup and the click store are created once and reused for each right-click.
		m_popup = new JPopupMenu();
		clickLocation = new Dimension();

		m_popup.add( mi );
		// Attaching the popup to the tree makes it a child component of the tree.
		treeFilesAndDirs.add(m_popup);

		// Only a right-button release records the point and opens the menu; other clicks fall
		// through to normal tree selection.
		treeFilesAndDirs.addMouseListener( new MouseAdapter() {
			public void mouseReleased( MouseEvent e ) {
				if( SwingUtilities.isRightMouseButton( e ) ) {
					int x = e.getX();  int y = e.getY();
					// The same coordinates are read by the Delete handler to find the node.
					clickLocation.setSize(x,y); 
					m_popup.show( treeFilesAndDirs, x, y );
				}
			}
		});			
		// Must run before the hotspot loop because it sets number_hotspot_files from the release
		// notes.
		checkLocalFiles();
		// Numbered hotspot files are loaded first, and the user-defined file always goes last.
		hotspots_loaded=new ArrayList<LoaderHotspotFileReformatted>();
		for (int i=1;i<=number_hotspot_files;i++){
			hotspots_loaded.add(new LoaderHotspotFileReformatted(supportFiles_folder+"/hotspots_"+i+".txt"));
		}
		hotspots_loaded.add(new LoaderHotspotFileReformatted(supportFiles_folder+"/hotspots_userdefined.txt"));
		
		
		// Pathway gene lists feed both the parser run and the pathway lines written by createD3.
		genePathwaysFile=new LoaderGenePathwaysFile(pathwaygenelist_file_fullPath);

		// Window icon from the support folder; a missing file gives a blank icon without an
		// exception.
		ImageIcon img = new ImageIcon(supportFiles_folder+"/d3o_icon.jpg");
		mainFrame.setIconImage(img.getImage());    
		// set the macOS dock icon through reflection
		try {
			// Reflection avoids a compile-time reference to the macOS-only class; elsewhere the
			// lookup throws and the catch ignores it.
			Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
			Method getApplication = applicationClass.getMethod("getApplication");
			// getApplication is static, so the first argument to invoke is not used as a target.
			Object application = getApplication.invoke(applicationClass);
			Method setDockIconImage = applicationClass.getMethod("setDockIconImage", Image.class);
			setDockIconImage.invoke(application, img.getImage());
		} catch (Throwable e1) {
		}


		//--------------

		//Mandatory columns

		outputPanel_top.add(new JLabel("Gene column:"));
		// Replaces the combo box made in the field initializer; validation later only swaps the
		// model of this instance.
		gene_combobox=new JComboBox<String>();
		// Any selection change, including programmatic ones during validation or loading, marks
		// the project unsaved.
		gene_combobox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				everything_saved=false;
			}
		});
		outputPanel_top.add(gene_combobox);
		// A 10-pixel preferred height is overridden by the grid layout, which sizes each cell.
		gene_combobox.setPreferredSize(new Dimension(300,10));
		gene_combobox.setMaximumSize(gene_combobox.getPreferredSize());
		outputPanel_top.add(new JLabel("Variant type column:"));
		varianttype_combobox=new JComboBox<String>();
		varianttype_combobox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				everything_saved=false;
			}
		});
		outputPanel_top.add(varianttype_combobox);
		outputPanel_top.add(new JLabel("Aminoacid change column:"));
		aachange_combobox=new JComboBox<String>();
		aachange_combobox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				everything_saved=false;
			}
		});
		outputPanel_top.add(aachange_combobox);
	
		//--------------

		//List of headers

		outputPanel_center.setLayout(new GridLayout(1, 3, 20, 20));
		// Copies the headers selected on the left into the right-hand list in their left-side
		// order.
		addSelectedColumns=new JButton("-> Add selected ->");
		addSelectedColumns.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				everything_saved=false;
				// Duplicates are not checked, so the same header can be added more than once.
				List<String> names= 
						headers_list.getSelectedValuesList();
				// New headers go right after the selected item, or at the end when nothing is
				// selected.
				int index = selected_headers_list.getSelectedIndex();
				if (index == -1){//no selected index, so add last
					index=listModel_selected_headers_list.getSize();
				}
				else{
					// For example, with [a,b,c] and b selected (index 1), adding [x,y] inserts at
					// 2 and 3 to give [a,b,x,y,c].
					index++;
				}
				Iterator<String> it_names=names.iterator();
				while (it_names.hasNext()){
					// index advances after each insert so the block keeps its order.
					listModel_selected_headers_list.insertElementAt(it_names.next(),index);
					index++;
				}
				removeSelectedColumns.setEnabled(true);
				// Selects the position just after the inserted block; in the example above that is
				// c at index 4.
				selected_headers_list.setSelectedIndex(index);
				selected_headers_list.ensureIndexIsVisible(index);
			} });
		// Removes every selected entry of the right-hand list and disables itself when the list
		// becomes empty.
		removeSelectedColumns=new JButton("<- Remove selected <-");
		removeSelectedColumns.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				everything_saved=false;
				// getSelectedIndices returns indices in ascending order.
				int[] index = selected_headers_list.getSelectedIndices();
				// Removing from the highest index down keeps the lower indices valid. For selected
				// [1,3], index 3 goes first, then index 1.
				for (int i=index.length-1;i>=0;i--){
					listModel_selected_headers_list.removeElementAt(index[i]);
				}
				int size = listModel_selected_headers_list.getSize();

				// The button is re-enabled by the next "Add selected".
				if (size == 0) { //Nobody's left, disable firing.
					removeSelectedColumns.setEnabled(false);
				}
			}
		});

		JPanel panel_3 = new JPanel();
		panel_3.setBorder(new EmptyBorder(6, 6, 6, 6));
		outputPanel_center.add(panel_3);
		panel_3.setLayout(new BorderLayout(0, 0));
		// Several separate ranges of headers can be selected at once for adding.
		headers_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		headers_list.setLayoutOrientation(JList.VERTICAL);
		headers_list.setVisibleRowCount(10);
		JScrollPane listScroller = new JScrollPane(headers_list);
		panel_3.add(listScroller);
		listScroller.setPreferredSize(new Dimension(250, 200));
		JLabel lblHeadersAvailableIn = new JLabel("<html><body style='width:100%'>Headers available in input files:</body></html>");
		panel_3.add(lblHeadersAvailableIn, BorderLayout.NORTH);
		
		JPanel header_buttons=new JPanel();
		// The 8-row grid leaves an empty label above the two buttons, moving them down the middle
		// column.
		header_buttons.setLayout(new GridLayout(8, 1, 2, 2));
		outputPanel_center.add(header_buttons);		
		JLabel lblNewLabel = new JLabel("");
		header_buttons.add(lblNewLabel);
		header_buttons.add(addSelectedColumns);
		header_buttons.add(removeSelectedColumns);
		
		JPanel panel_4 = new JPanel();
		panel_4.setBorder(new EmptyBorder(6, 6, 6, 6));
		
		outputPanel_center.add(panel_4);
		panel_4.setLayout(new BorderLayout(0, 0));
		JScrollPane listScroller2 = new JScrollPane(selected_headers_list);
		panel_4.add(listScroller2);
		listScroller2.setPreferredSize(new Dimension(250, 200));
		JLabel lblInformationInOutput = new JLabel("<html><body style='width:100%'>Information transferred to output file (tooltip & table):</body></html>");
		panel_4.add(lblInformationInOutput, BorderLayout.NORTH);



		// Runs the parser on all inputs, builds the HTML from its output files, opens it in the
		// browser and records it as a recent file.
		JButton createFinalHTML = new JButton("Create Interactive Viewer");
		createFinalHTML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					// Does nothing until a validation run has succeeded; no message is shown.
					if (parser==null) return;
					if (project_file_loaded_and_validated==false) return;

					mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					//check if project folder given
					projectName=projectName_textfield.getText();
					// Same output-folder rule as validation, applied again because the name or
					// folder field may have changed since.
					String base_dir=projectFolder_textfield.getText();
					if (base_dir.length()==0) base_dir=currentRelativePath.toAbsolutePath().toString();
					File dir = new File(base_dir + File.separator + simplifyName(projectName));
					dir.mkdir();
					// Later calls to parser.getOutputFolder, inside createD3, use this folder.
					parser.setOutputFolder(dir);

					// make sure tooltip selection OK
					parser.setTooltipColumns_fromSelectedColumns(listModel_selected_headers_list.toArray());
					// make sure combo boxes columns OK
					parser.setMandatoryColumns_fromSelectedColumns(gene_combobox,varianttype_combobox,aachange_combobox);

					//create output logfile
					D3O_exception.createLogFile(parser);


					// Fixed arguments for the backend call; the gene and pathway filters are
					// passed empty.
					int maxgenes=50;
					String listgenes="";
					String filegenes="";
					String pathway="";

					// call backend to create output files
					ArrayList<String> fileStatistics_inputtxtnames=null;
					// A failure to open the progress window is ignored and the run goes on without
					// it.
					try {
						createAndShowProgressBarFrame(mainFrame);
					} catch (Exception ev) {}
					// The returned list is read by position: 0 holds parse error text, and 1 to 4
					// the variant-type, tooltip, visible-gene and hotspot-gene file paths.
					fileStatistics_inputtxtnames=parser.createD3input(progressBarFrame,allsamples,hotspots_loaded,genePathwaysFile,maxgenes,listgenes,filegenes,pathway);
					
					if (progressBarFrame!=null) progressBarFrame.dispose();
					
					// A null result ends the run with no dialog from this handler.
					if (fileStatistics_inputtxtnames==null){
						mainFrame.setCursor(Cursor.getDefaultCursor());
						return;
					}else {
						// The phenotype path becomes index 5, the last argument to createD3; an
						// empty path means no phenotypes.
						fileStatistics_inputtxtnames.add(phenotypes_File_textfield.getText());
					}
					String debug_string=new String();
					// Parse errors are logged only when the text is non-empty; the file list is
					// always logged.
					if (fileStatistics_inputtxtnames.get(0).length()>0){
						debug_string+=System.lineSeparator()+"Parsing errors\n"+fileStatistics_inputtxtnames.get(0);
					}
					debug_string+=System.lineSeparator()+"File created:\n"+fileStatistics_inputtxtnames.get(1); //variant types
					debug_string+=System.lineSeparator()+"File created:\n"+fileStatistics_inputtxtnames.get(2); //tooltip
					debug_string+=System.lineSeparator()+"File created:\n"+fileStatistics_inputtxtnames.get(3); //visible genes
					debug_string+=System.lineSeparator()+"File created:\n"+fileStatistics_inputtxtnames.get(4); //hotspot genes
					D3O_exception.appendStringLogFile(debug_string);
					try {

						// An empty variant-type path means the backend wrote no output, and only
						// an error dialog is shown.
						if (fileStatistics_inputtxtnames.get(1).length() >0){
							String html_file_name=createD3(fileStatistics_inputtxtnames.get(1),
									fileStatistics_inputtxtnames.get(2),
									fileStatistics_inputtxtnames.get(3),
									fileStatistics_inputtxtnames.get(4),
									fileStatistics_inputtxtnames.get(5));	
							
							// Opens the finished page in the default browser; openHTML throws when
							// the desktop is not supported, which the catch below shows.
							openHTML(html_file_name);
							
							//add to recent list
							String nameForMenu=html_file_name;
							// Same label shortening as the menu built at startup, for example
							// "/a/bb/proj [...] /project/P_output.html".
							int start_dots=Math.min(10,nameForMenu.length());
							int last_dir_index=nameForMenu.substring(0,nameForMenu.lastIndexOf(File.separator)-1).lastIndexOf(File.separator);
							nameForMenu=nameForMenu.substring(0, start_dots)+" [...] "+nameForMenu.substring(last_dir_index);
							int count=menuRecentHTML.getItemCount();
							
							// Keeps the submenu to about ten entries by removing the bottom item
							// before a new one goes on top.
							if (count>=10) {
								menuRecentHTML.remove(count-1);
							}
							
							HtmlRecentFile_AbstractAction forRecent=new HtmlRecentFile_AbstractAction(nameForMenu,html_file_name);
							// Adds a new entry only when recentMenuList does not already hold an
							// equal action.
							if (!recentMenuList.contains(forRecent)){
								recentMenuList.add(forRecent);
								menuRecentHTML.insert(forRecent,0);
							}					
						}
						else{
							if (progressBarFrame!=null) progressBarFrame.dispose();
							new D3O_exception("Error creating the output files. Please check the LOG file for more information.");
						}
					} catch (Exception ev) {
						if (progressBarFrame!=null) progressBarFrame.dispose();						
						new D3O_exception(ev);
					}
					mainFrame.setCursor(Cursor.getDefaultCursor());
					mainFrame.repaint();
			}
		});


		
		
		outputPanel_bottom.setLayout(new BorderLayout(12, 12));				
		// Shows the parser's statistics for all input files in a popup.
		JButton btnFileStatistics = new JButton("Variant files statistics");
		btnFileStatistics.setVisible(true);
		btnFileStatistics.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Same gate as the viewer button: requires a parser and a successful validation.
				if (parser==null) return;
				if (project_file_loaded_and_validated==false) return;
				// first make sure selected columns valid
				parser.setMandatoryColumns_fromSelectedColumns(gene_combobox,varianttype_combobox,aachange_combobox);
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				try {
					createAndShowProgressBarFrame(mainFrame);
				} catch (Exception ex) {}

				String fileStatistics="";
				try {
					// parser.fileStatistics reads every file in allsamples.
					fileStatistics = parser.fileStatistics(allsamples,progressBarFrame);
					progressBarFrame.dispose();
					
					ArrayList<String> messages=new ArrayList<String>();
					messages.add(0,"*Variant files statistics*\n");
					messages.add(fileStatistics);
					
					mainFrame.setCursor(Cursor.getDefaultCursor());
					// The title line and the statistics are joined with newlines by showPopup.
					showPopup(messages);
				} catch (Throwable ex) {
					if (progressBarFrame!=null) progressBarFrame.dispose();
					new D3O_exception(ex);
					mainFrame.setCursor(Cursor.getDefaultCursor());
					return;
				} 
			}
		});
		btnFileStatistics.setForeground(UIManager.getColor("Button.foreground"));
		outputPanel_bottom.add(btnFileStatistics,BorderLayout.WEST);
		outputPanel_bottom.add(createFinalHTML,BorderLayout.EAST);        
		JPanel panel_11 = new JPanel();
		// Developer panel, visible only with DEBUG_FLAG set.
		if (DEBUG_FLAG){
			panel_11.setVisible(true);
		}
		else{
			panel_11.setVisible(false);
		}
		outputPanel_bottom.add(panel_11,BorderLayout.NORTH);
		FlowLayout flowLayout_4 = (FlowLayout) panel_11.getLayout();
		flowLayout_4.setAlignment(FlowLayout.LEFT);

		// highlight the Help menu when updates are available
		if (checkForUpdates()>0){
			// Orange marks Help and Updates when at least one server file is newer; -1
			// (unreachable) and 0 leave them plain.
			mnHelpUpdates.setBackground(Color.ORANGE);
			mnHelpUpdates.setOpaque(true);
			menuItemUpdates.setBackground(Color.ORANGE);
			menuItemUpdates.setOpaque(true);
		}
		else{
			mnHelpUpdates.setOpaque(false);
			menuItemUpdates.setOpaque(false);
		}

		// show mainFrame
		mainFrame.setLocationRelativeTo(null);
		// Shown only after every panel, listener and support file is ready.
		mainFrame.setVisible(true);   

	}


	/**
	 * Called before New, Load, Exit and window close. It returns 0 when the caller may proceed and
	 * -1 to cancel. As a side effect it always rewrites the recent-HTML file from the current
	 * submenu.
	 */
	protected int check_everything_saved() {
		// The root is read up front so the dirty check below can see whether any directory is in
		// the tree.
		DefaultTreeModel model=(DefaultTreeModel) treeFilesAndDirs.getModel();
		DefaultMutableTreeNode root=(DefaultMutableTreeNode) model.getRoot();
		
		//save recent HTML list each time to file
		try{
			// One UTF-8 line per submenu entry, top first, holding the full path stored in each
			// action. Any error is ignored.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(recentHTMLfiles_filename), "utf-8"));
			for (int c=0;c<menuRecentHTML.getItemCount();c++){
				JMenuItem tmpitem=menuRecentHTML.getItem(c);
				// Assumes every item in the submenu was built from an
				// HtmlRecentFile_AbstractAction.
				writer.write(((HtmlRecentFile_AbstractAction)tmpitem.getAction()).full_path_html);
				writer.write(System.lineSeparator());
			}
			writer.close();
		}
		catch (Throwable e){
		}

		// Prompts only when unsaved and something has been entered: a text field, a tree entry or
		// any combo selection. A fresh, untouched window therefore returns 0 at once.
		if (everything_saved==false && (
				projectName_textfield.getText().length()>0 || projectFolder_textfield.getText().length()>0 || ((root!=null) && (root.getChildCount()>0))
				|| phenotypes_File_textfield.getText().length()>0 || gene_combobox.getSelectedIndex() != -1 
				|| aachange_combobox.getSelectedIndex() !=-1 || varianttype_combobox.getSelectedIndex() !=-1)){
			String[] options = new String[3];
			options[0] = new String("Save");
			options[1] = new String("Don't save");
			options[2] = new String("Cancel");
			// The option index returned is 0 for Save, 1 for Don't save and 2 for Cancel. Closing
			// the dialog gives -1 and is treated like Cancel.
			int selection=JOptionPane.showOptionDialog(null,"Before proceeding, do you want to save the changes in the current project?", 
					toolname+": warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null);	//selection=0 save, selection=2 cancel


			// Save asks for a file name with the same extension rule as "Save project...".
			if (selection==0){
				JFileChooser fc=new JFileChooser();
				fc.setCurrentDirectory(file_choosers_last_directory);
				int returnVal=fc.showSaveDialog(null);
				// Cancelling this file chooser falls through to return -1, so the calling action
				// does not proceed.
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File file = fc.getSelectedFile();
					file_choosers_last_directory=file.getParentFile();

					String fileExtension="";
					if (file.getName().lastIndexOf(".") != -1) {//if there is a period then a filetype
						fileExtension=file.getName().substring(file.getName().lastIndexOf("."));
					}

					String fileName = file.getAbsolutePath();
					// "run" becomes "run.d3oproject"; a name already ending in ".d3oproject" is
					// kept.
					if (fileExtension.compareTo(file_extension_project) != 0) {
						fileName += file_extension_project;
					}
					save_project(fileName);
					// everything_saved is not changed here; the calling action proceeds and
					// usually resets the form or loads new data.
					return 0;
				}
			}
			else if (selection==1) //don't save
			{
				// Discarding changes lets the caller proceed with no file written.
				return 0;
			}
			// Cancel, a closed dialog or a cancelled file chooser.
			return -1; //cancel
		}
		// Nothing to save, or already saved.
		return 0;
	}


	//full path to original file (e.g. MAF file)
	protected ArrayList<String> createSingleFiles(ArrayList<String> allsamples_single_MAF) throws Exception{
		// for each MAF file, split into one file per patient, ordered by increasing file size
		ArrayList<String>all_single_samples=new ArrayList<String>();//full path
    	// Map from file size to path, used to order the split files by size. Keys must be unique,
    	// hence the bump below.
    	HashMap<Long,String> size_files=new HashMap<Long,String>();
		// Each MAF file is split in turn; the patient files of all inputs go into one list.
		for (String full_path_maf : allsamples_single_MAF){
			// Exceptions from splitting pass up to the validation handler, which reports them.
			ArrayList<String>samples_in_one_maf =split_in_single_file(full_path_maf);
			for (String single : samples_in_one_maf){
				File f = new File(single);
				// Size in bytes of a per-patient file just written.
				Long size=f.length();
				// equal sizes get a unique key by increasing it
				while (true){
				// An equal size is moved to the next free key. Two 500-byte files get keys 500 and
				// 501, and a later 501-byte file then gets 502.
				if (!size_files.containsKey(size)){
					size_files.put(size, single);
					break;
				}
				else{
					// The bump changes only the sort key, not the file.
					size++;		
				}
				}
			}
		}
		// Sorting the keys in ascending order puts the smallest per-patient files first in the
		// returned list.
		List<Long> sortedValues = new ArrayList<Long>(size_files.keySet());
        Collections.sort(sortedValues);
        // Each key maps to exactly one path, so every split file appears once.
        for (Long s : sortedValues){
        	all_single_samples.add(size_files.get(s));
        }		
		// Full paths of the per-patient files in the working directory's "singleSamplesMAF"
		// folder.
		return all_single_samples;
	}

	//full path to original file
	private ArrayList<String> split_in_single_file(String single_maf_full_path) throws Exception{
		// Holds the first non-comment line, which is copied as the header of every per-patient
		// file.
		String header=new String();
		// Patient id to the raw input lines kept for that patient, in file order.
		HashMap<String,ArrayList<String>>samples_alterations_rows=new HashMap<String,ArrayList<String>>();
		// Patient id to kept-row count; its key set decides which per-patient files are written.
		HashMap<String,Integer>sample_mutcount=new HashMap<String,Integer>();
		HashMap<String,ArrayList<String>>sample_genes=new HashMap<String,ArrayList<String>>();
		ArrayList<String>ret = new ArrayList<String>();

		try{
			//gz unzip file and read
			String single_maf_full_path_extracted=new String(single_maf_full_path);
			// Compressed input is first expanded to a temporary plain copy, which is then read.
			if (single_maf_full_path.endsWith(".gz")){

				try {

					// Read line by line through GZIP, so line endings are rewritten with the
					// platform separator.
					BufferedReader in =new BufferedReader (new InputStreamReader (new GZIPInputStream(new FileInputStream(single_maf_full_path))));

					File where=new File(single_maf_full_path);

					// The expanded copy goes into "TMP_unzip" beside the source file.
					File makedir = new File(where.getParent()+ File.separator+"TMP_unzip"+File.separator);
					makedir.mkdirs();
					// deleteOnExit entries are processed in reverse order of registration. The
					// file registered later below is deleted before this folder, which then can be
					// empty.
					makedir.deleteOnExit();
					String inputLine;
					// Drops the last three characters, for example "cohort.maf.gz" becomes
					// "cohort.maf".
					String fileName=where.getName().substring(0,where.getName().length()-3);
					BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(makedir+File.separator+fileName));
					// Each line is copied with the platform line separator.
					while ((inputLine = in.readLine()) != null) {
						stream.write(inputLine.getBytes());
						stream.write(System.lineSeparator().getBytes());    	
					}
					stream.close();
					in.close();	
					// From here the plain copy is read in place of the compressed original.
					single_maf_full_path_extracted=makedir+File.separator+fileName;
					File file_delete=new File(single_maf_full_path_extracted);
					// Registered after the folder, so it is deleted first when the JVM exits.
					file_delete.deleteOnExit();


				} catch (Exception ex) {
					throw ex;
				} 
			}			
			// try-with-resources closes the reader on every exit path, including the exception
			// below.
			try (BufferedReader in =new BufferedReader(new FileReader(single_maf_full_path_extracted))){
			String inputLine=null;
			boolean header_found=false;
			int index_sample_id=-1;

			while ((inputLine = in.readLine()) != null) {
				// Blank lines and "#" comment lines are skipped before and after the header.
				if (inputLine.length() == 0 ) continue;
				// Lines starting with "#" never count as the header line.
				if (inputLine.startsWith("#")) continue;

				// The first remaining line is the header; the patient column is found by a
				// case-insensitive match with D3O_advancedoptions.MAF_patientID_column.
				if (header_found==false){
					// The -1 limit keeps trailing empty fields, so column positions stay aligned.
					String[] single_line=inputLine.split("\t",-1);
					header_found=true;	
					header=inputLine;
					for (int ii=0;ii<single_line.length;ii++){
						// The first matching column wins; break stops the search there.
						if (single_line[ii].compareToIgnoreCase(D3O_advancedoptions.MAF_patientID_column) == 0){
							index_sample_id=ii;
							break;
						}
					}
					continue;
				}
				else{//read column with sample_ID
					// Checked on the first data row. A file with a header but no data rows gives
					// no error here and writes no per-patient files.
					if (index_sample_id == -1){
						in.close();
						throw new Exception("Patient ID column not found in MAF file. Please use the Advanced Options menu to refer to the correct column.");
					}
					String[] single_line=inputLine.split("\t",-1);
					// Rows with fewer columns than the patient column index would throw here,
					// ending the split.
					String sampleid=single_line[index_sample_id];
					// Ids are cut to their first three dash-separated parts. "AA-01-0001-01A" and
					// "AA-01-0001-10B" both become "AA-01-0001", so their rows share one file.
					sampleid=extractPID(sampleid);										
					// Column 0 is read as the gene and column 8 as the mutation type.
					String geneid=single_line[0];
					String muttype=single_line[8];

					//filter by mutation_type
					boolean excluded=false;
					// Rows whose type matches an entry of ParserANNOVAR.mutationToExclude
					// (case-insensitive) are dropped and never reach any per-patient file.
					for  (String tocheck : ParserANNOVAR.mutationToExclude){
						if (muttype.equalsIgnoreCase(tocheck)){
							excluded=true;
							break;
						}
					}
					if (excluded) continue;

					// The first row of a patient creates its entries; later rows append to them.
					if (!sample_mutcount.containsKey(sampleid)) { //check if sample is already there 
						sample_mutcount.put(sampleid,1);
						ArrayList<String>tmp=new ArrayList<String>();
						tmp.add(geneid);
						sample_genes.put(sampleid, tmp);
						ArrayList<String>first = new ArrayList<String>();							
						first.add(inputLine);
						samples_alterations_rows.put(sampleid,first);			
					}
					else{
						// The lists are changed in place; the put calls store the same objects
						// again.
						sample_mutcount.put(sampleid,sample_mutcount.get(sampleid)+1);
						ArrayList<String>tmp=sample_genes.get(sampleid);
						tmp.add(geneid);
						sample_genes.put(sampleid, tmp);	
						ArrayList<String>existing= samples_alterations_rows.get(sampleid);
						existing.add(inputLine);
						samples_alterations_rows.put(sampleid, existing);
					}
				}	
			}
			}
		}
		catch (Exception ex){
			throw ex;
		}

		//now create one MAF file per sample
		try{
			// One file is written per patient id, in HashMap key order.
			Iterator<String> it =  sample_mutcount.keySet().iterator();
			
			// All per-patient files of every input go into one folder under the working directory.
			File makedir = new File(currentRelativePath.toAbsolutePath().toString()+ File.separator+"singleSamplesMAF");
			makedir.mkdirs();
			// Registered before the files below, so the files are deleted first at JVM exit and
			// the folder can then be removed.
			makedir.deleteOnExit();
			while (it.hasNext()){
				String key=it.next();
				// The file is named by the patient id alone; a later input file with the same
				// patient writes to the same path.
				String newfilename=currentRelativePath.toAbsolutePath().toString()+ File.separator+"singleSamplesMAF"+File.separator+key;
				ret.add(newfilename);
				File todelete=new File(newfilename);
				// Per-patient files are temporary and are removed when the JVM exits.
				todelete.deleteOnExit();
				// Written as UTF-8 with the platform line separator after each line.
				PrintWriter writer = new PrintWriter(newfilename, "UTF-8");
				// Each per-patient file starts with the original header so the tab-delimited
				// parser can read it alone.
				writer.println(header);
				ArrayList<String> rows=samples_alterations_rows.get(key);
				for (int i=0;i<rows.size();i++){
					writer.println(rows.get(i));
				}
				writer.close();
			}
			return ret;
		}
		catch (Exception e){
			throw e;
		}
	}

	// keeps the first three dash-separated parts of the sample id
	private String extractPID(String sampleid) {	
		// Expects at least three dash-separated parts; with fewer, indexing the array throws.
		String[] single_line=sampleid.split("-",-1);
		// For example, "AA-01-0001-01A" gives "AA-01-0001"; any parts after the third are dropped.
		String ret=single_line[0]+"-"+single_line[1]+"-"+single_line[2];
		return ret;
	}


	/**
	 * Writes the project as UTF-8 text in fixed sections: name, folder, format, tree, phenotype
	 * file, three combo indices and tooltip column indices. Each "#" marker line is followed by
	 * its values. open_project reads the sections back by position, so their order here must not
	 * change.
	 */
	private void save_project(String fileName) {
		try{
			// Overwrites any existing file of this name.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "utf-8"));
			writer.write("#projectName");
			writer.write(System.lineSeparator());
			writer.write(projectName_textfield.getText());
			writer.write(System.lineSeparator());
			writer.write("#projectFolder");
			writer.write(System.lineSeparator());
			writer.write(projectFolder_textfield.getText());
			writer.write(System.lineSeparator());
			writer.write("#format");
			writer.write(System.lineSeparator());
			// One token per format: "vcf", "tab" or "maf", and "-" when none is selected.
			if (rdbtnVcfAnnotatedBy.isSelected()==true){
				writer.write("vcf");
			}
			else if (rdbtnTabDelimitedAnnovar.isSelected()==true){
				writer.write("tab");
			}	
			else if (rdbtnMaftcga.isSelected()==true){
				writer.write("maf");
			}
			else{
				// open_project turns "-" into no format selected and a null parser.
				writer.write("-");
			}
			writer.write(System.lineSeparator());
			writer.write("#treeFilesAndDirs");
			writer.write(System.lineSeparator());
			// Directories are written in tree order, each followed by its file names.
			DefaultTreeModel model1=(DefaultTreeModel) treeFilesAndDirs.getModel();
			DefaultMutableTreeNode root1=(DefaultMutableTreeNode) model1.getRoot();

			for (int i=0; i<root1.getChildCount(); i++) {//directories
				DefaultMutableTreeNode dir = (DefaultMutableTreeNode) root1.getChildAt(i);
				// Square brackets mark a directory line, for example "[/data/run1]"; open_project
				// strips the first and last characters.
				writer.write("["+dir.toString()+"]");
				writer.write(System.lineSeparator());
				for (int j=0; j<dir.getChildCount(); j++) {
					DefaultMutableTreeNode file = (DefaultMutableTreeNode) dir.getChildAt(j);
					writer.write(file.toString());
					writer.write(System.lineSeparator());
				}		
			}
			writer.write("#phenotypes_File_textfield");
			writer.write(System.lineSeparator());
			writer.write(phenotypes_File_textfield.getText());
			writer.write(System.lineSeparator());
			writer.write("#gene_combobox");
			writer.write(System.lineSeparator());
			// Stored as a position in the header list; -1 when nothing is selected.
			writer.write(String.valueOf(gene_combobox.getSelectedIndex()));
			writer.write(System.lineSeparator());
			writer.write("#varianttype_combobox");
			writer.write(System.lineSeparator());
			writer.write(String.valueOf(varianttype_combobox.getSelectedIndex()));
			writer.write(System.lineSeparator());
			writer.write("#aachange_combobox");
			writer.write(System.lineSeparator());
			writer.write(String.valueOf(aachange_combobox.getSelectedIndex()));
			writer.write(System.lineSeparator());
			writer.write("#tooltips");
			writer.write(System.lineSeparator());

			// With no parser (never validated) the tooltip section is left empty.
			if (parser!=null){
				// Syncs the parser with the current right-hand list first, so the indices written
				// reflect what the user sees.
				parser.setTooltipColumns_fromSelectedColumns(listModel_selected_headers_list.toArray());
				// Column indices into the parser's header list, one per line.
				ArrayList<Integer> tooltip=parser.getTooltipColumns();
				for (int i=0;i<tooltip.size();i++){
					writer.write(tooltip.get(i).toString());
					writer.write(System.lineSeparator());

				}
			}
			writer.close();
		}
		catch (Exception ex){
			// Any write error is shown in the exception dialog; a partly written file may remain.
			if (progressBarFrame!=null) progressBarFrame.dispose();		
			new D3O_exception(ex);
		}
	}


	// reads a project file in the layout written by save_project
	private void open_project(String fileName) {    	
		// Reads the file written by save_project strictly by line position. Any missing or
		// malformed line throws and is shown through the catch at the end.
		try{

			// The reader is closed on the normal paths below but not when an exception is thrown.
			BufferedReader in =new BufferedReader(new FileReader(fileName));			
			String inputLine;
			inputLine=in.readLine();
			// The first line must be exactly "#projectName"; any other file is rejected with a
			// message.
			if (inputLine!=null && inputLine.compareTo("#projectName")==0){
				inputLine=in.readLine();
				projectName_textfield.setText(inputLine);
				// Each single readLine between values skips a "#" marker line.
				inputLine=in.readLine();
				inputLine=in.readLine();
				projectFolder_textfield.setText(inputLine);
				inputLine=in.readLine();
				inputLine=in.readLine();
				// A file that ends before the format line gives null here, and the comparison
				// throws.
				if (inputLine.compareTo("vcf")==0){
					rdbtnVcfAnnotatedBy.setSelected(true);
					parser=new ParserVCF();
				}
				else if (inputLine.compareTo("tab")==0){
					rdbtnTabDelimitedAnnovar.setSelected(true);
					parser=new ParserANNOVAR();
				}	
				else if (inputLine.compareTo("maf")==0){
					rdbtnMaftcga.setSelected(true);
					parser=new ParserANNOVAR();
				}
				else{
					rdbtnVcfAnnotatedBy.setSelected(false);
					rdbtnTabDelimitedAnnovar.setSelected(false);
					rdbtnMaftcga.setSelected(false);
					// Unknown or "-" format leaves no button selected, so validation below will
					// report a missing format.
					parser=null;
				}

				// The tree is rebuilt from the file and replaces whatever it held.
				DefaultTreeModel model1=(DefaultTreeModel) treeFilesAndDirs.getModel();
				DefaultMutableTreeNode root1=(DefaultMutableTreeNode) model1.getRoot();
				//FILE PART
				root1.removeAllChildren();
				// Skips the "#treeFilesAndDirs" marker.
				inputLine=in.readLine();
				// The directory being filled; it is added to the root when the next directory line
				// or the end marker is reached.
				DefaultMutableTreeNode directory=null;

				// Reads until the phenotype marker. A file without that marker reaches end of file
				// and throws.
				while(true){
					inputLine=in.readLine();
					// The end marker adds the last open directory before leaving the loop.
					if (inputLine.compareTo("#phenotypes_File_textfield")==0 ){
						if (directory!=null){
							model1.insertNodeInto(directory,root1,root1.getChildCount());
						}
					break;
					}
					else if (inputLine.startsWith("[")){
						// A new directory line first adds the previous directory node to the tree.
						if (directory!=null){
							model1.insertNodeInto(directory,root1,root1.getChildCount());
						}
						// Every file line must come after a bracketed directory line, since it is
						// added to this node.
						directory=new DefaultMutableTreeNode();
						// Strips the surrounding brackets: "[/data/run1]" becomes "/data/run1".
						directory.setUserObject(inputLine.substring(1,inputLine.length()-1));
					}
					else{
						// Plain lines are file names inside the current directory.
						DefaultMutableTreeNode single_sample=new DefaultMutableTreeNode(inputLine);
						directory.add(single_sample);
					}
				}
				// Setting the same root again reloads the model so the view matches the rebuilt
				// tree.
				model1.setRoot(root1);
				treeFilesAndDirs.setEnabled(true);
				for (int i=0; i < treeFilesAndDirs.getRowCount();i++){
					treeFilesAndDirs.expandRow(i);
				}	
				// doClick runs the validation handler before returning. That replaces the parser
				// and fills the header lists and combo boxes, so the indices restored below have
				// items to select.
				btnLoadAndValidate.doClick();

				// The phenotype path is restored after validation has run with the field as it was
				// before loading.
				inputLine=in.readLine();
				phenotypes_File_textfield.setText(inputLine);
				// Skips the "#gene_combobox" marker.
				inputLine=in.readLine();
				// Each combo index is parsed separately; a bad value or an index out of range is
				// ignored and leaves that combo unchanged.
				inputLine=in.readLine();
				try{
					// A stored -1 clears the selection.
					gene_combobox.setSelectedIndex(Integer.parseInt(inputLine));
				}catch (Throwable e){}
				inputLine=in.readLine();
				inputLine=in.readLine();
				try{
					varianttype_combobox.setSelectedIndex(Integer.parseInt(inputLine));
				}catch (Throwable e){}
				inputLine=in.readLine();
				inputLine=in.readLine();
				try{
					aachange_combobox.setSelectedIndex(Integer.parseInt(inputLine));
				}catch (Throwable e){}

				// Skips the "#tooltips" marker; every remaining line is a column index.
				inputLine=in.readLine();

				// Without a parser the tooltip section is not read.
				if (parser!=null) {
					ArrayList<String> array_header=parser.getColumnHeaders();
					// Removes the columns preselected by validation so only the saved tooltip
					// columns remain.
					listModel_selected_headers_list.removeAllElements();
					while ((inputLine = in.readLine()) != null) {
						// Indices refer to the header list of the parser just built by validation;
						// the files must therefore have the same columns as when saved.
						String column=array_header.get(Integer.parseInt(inputLine));
						// A column listed twice is added only once.
						if (!listModel_selected_headers_list.contains(column)) {
							listModel_selected_headers_list.addElement(column);
						}
					} 
					selected_headers_list.setModel(listModel_selected_headers_list);
					// Pushes the restored list into the parser so a later save or viewer build
					// uses it.
					parser.setTooltipColumns_fromSelectedColumns(listModel_selected_headers_list.toArray());
				}
				in.close();
				// Returns to the import tab, since validation moved the view to the column tab.
				tabbedPane.setSelectedIndex(0);		
			}
			else{
				in.close();	
				// Non-project files are reported through the same dialog as read errors.
				throw new Exception("The selected file is not a d3oproject file and cannot be loaded.");
			}
		}
		catch (Exception ex){
			if (progressBarFrame!=null) progressBarFrame.dispose();		
			new D3O_exception(ex);
		}


	}


	/**
	 * Makes a folder-friendly name by replacing every non-word character with "_". "My run-1"
	 * becomes "My_run_1". An empty name becomes "TMP_DrabeTix_directory".
	 */
	protected String simplifyName(String text){
		String ret=new String(text);
		// \W matches anything except letters, digits and "_"; the "|_" alternative maps "_" to
		// itself.
		ret=ret.replaceAll("[\\W]|_","_");
		// Only an empty input falls back to the fixed name; any non-empty input keeps its length.
		if (ret.length() > 0) return ret;
		else return "TMP_DrabeTix_directory";
	}


	/**
	 * Joins the lines with "\n", shows them in a D3O_popup, and disposes it once setVisible
	 * returns.
	 */
	protected void showPopup(ArrayList<String> textToShow) {
		String messageToPrint = new String();
		for (int i=0;i<textToShow.size();i++){
			messageToPrint+=textToShow.get(i)+"\n";
		}

		// The popup is built, filled, shown and disposed on each call; nothing is kept between
		// calls.
		D3O_popup popup = new D3O_popup(true);
		popup.addText(messageToPrint);
		popup.setVisible(true);
		popup.dispose();
	}




	//-------------------------------------------------------------------------

	void updateLocalHotspotCount(){
		// Reads the hotspot count from the local release notes, first copying the bundled notes
		// when no local copy exists.
		File local =new File(supportFiles_folder+"/"+releaseNotes_file_name);
		//copy the distributed release notes if missing
		if (!local.exists()){
			// A failed copy is ignored; the read below then fails and the count stays 0.
			try{
				File src = openFile("/distributed_supportFiles/"+releaseNotes_file_name);	
				File dst = new File(supportFiles_folder+"/"+releaseNotes_file_name);
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			}
			catch (Exception ev){
			}
		}
		// Reset to 0 first, so a failed read gives 0 rather than a stale or -1 value.
		number_hotspot_files=0;
		try{
			String inputLine;
			BufferedReader in = new BufferedReader(new FileReader(supportFiles_folder+"/"+releaseNotes_file_name));
			// The first line is a header; the second line holds the number of numbered hotspot
			// files.
			inputLine=in.readLine();//header
			inputLine=in.readLine();//nfiles
			// A non-numeric second line throws, and the catch leaves the count at 0.
			number_hotspot_files=Integer.parseInt(inputLine);
			in.close();
		}
		catch (Exception ev){
		}
	}


	/**
	 * Compares the release notes and software version files on the server with the local copies.
	 * @return -1 if the server cannot be checked, otherwise the number of files newer on the server
	 */
	int checkForUpdates(){
		// Each status is -1 (server not checkable), 0 (local copy up to date) or 1 (server newer).
		int releaseNotesStatus=check_new_version_support_files(releaseNotes_file_name,supportFiles_folder+"/"+releaseNotes_file_name);
		int softwareStatus=check_new_version_support_files(softwareUpdate_file_name,supportFiles_folder+"/"+softwareUpdate_file_name);
		// Either file being unreachable makes the whole check -1.
		if (releaseNotesStatus==-1 || softwareStatus==-1){
			return -1;
		}
		else{
			// Ranges 0 to 2. For example, newer release notes with an unchanged version file give
			// 1, and the Help menu turns orange.
			return releaseNotesStatus+softwareStatus;
		}
	}


	// creates the hidden support folder and copies missing support files from the jar
	void checkLocalFiles() {
		// Creates the support folder and its parents on first run; an existing folder is reused.
		File makedir = new File(supportFiles_folder);
		makedir.mkdirs();

		// The hidden DOS attribute applies only on file systems that support it; elsewhere the
		// exception is ignored.
		try{Files.setAttribute(makedir.toPath(), "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);} catch(Throwable e){}

		// Must run before the list is built, since the numbered hotspot and icon names depend on
		// the count.
		updateLocalHotspotCount();

		ArrayList<String> support_files=new ArrayList<String>();
		// Each numbered hotspot file brings a matching icon file.
		for (int i=1;i<=number_hotspot_files;i++){
			support_files.add("hotspots_"+i+".txt");
			support_files.add("icon_"+i+".jpg");
		}
		support_files.add("hotspots_userdefined.txt");
		support_files.add("icon_userdefined.jpg");

		support_files.add(pathwaygenelist_file_name);
		support_files.add(releaseNotes_file_name);
		support_files.add(softwareUpdate_file_name);
		support_files.add("d3o_icon.jpg");
		support_files.add("json-20160212.jar");
		support_files.add("d3start.txt");
		support_files.add("d3end.txt");

		for (String current_file_name : support_files){
			File local =new File(supportFiles_folder+"/"+current_file_name);
			// Only missing files are copied from the jar; existing local copies, downloaded or
			// edited, are kept. Each failed copy is ignored by itself.
			if (!local.exists()){
				try{
					File src = openFile("/distributed_supportFiles/"+current_file_name);
					File dst = new File(supportFiles_folder+"/"+current_file_name);
					Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
				}
				catch (Exception ev){
				}
			}
		}
	}

	/**
	 * Downloads the support files from the server and reloads the hotspot and pathway files.
	 * @param forceDownload download even when the local file is not older than the server one
	 * @return the release notes text
	 */
	String updateSupportFiles(boolean forceDownload){
		// Runs in two phases. The release notes come first because their second line sets how many
		// numbered hotspot files are fetched in the second phase.
		ArrayList<String> support_files=new ArrayList<String>();
		// The release notes are text and are copied line by line.
		support_files.add(releaseNotes_file_name);

		for (String current_file_name : support_files){
			// Each file has its own try, so one failed download shows its dialog and the loop goes
			// on.
			try{
				URL fileToUpdate=new URL(base_url+current_file_name);
				URLConnection connection = new URL(base_url+current_file_name).openConnection();
				connection.setConnectTimeout(200);
				connection.setReadTimeout(200);
				// Forces the request within the 200 ms limits before the headers are read.
				connection.getContent();
				File local =new File(supportFiles_folder+"/"+current_file_name);
				// The server's Last-Modified time in milliseconds, or 0 when the header is absent.
				long lastModified = connection.getLastModified();
				// 0 when the local file does not exist, so any dated server file counts as newer.
				long lastModified_local=local.lastModified();
				// Without a server date the file is treated as not accessible and is reported.
				if (lastModified==0) {
					throw new Exception("Cannot access "+ base_url+current_file_name);
				}
				else if (!forceDownload && lastModified_local >= lastModified){
					continue;
				}
				
				// Read through a second stream, without the short timeouts set above.
				BufferedReader in = new BufferedReader(new InputStreamReader(fileToUpdate.openStream()));
				String inputLine;            
				// Overwrites the local copy, rewriting each line with the platform line separator.
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(supportFiles_folder+"/"+current_file_name));
				while ((inputLine = in.readLine()) != null) {
					stream.write(inputLine.getBytes());
					stream.write(System.lineSeparator().getBytes());
				}
				stream.close();                	  
				in.close();

			}
			catch (Exception e){
				
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				D3O_exception.appendStringLogFile_software(errors.toString());
				new D3O_exception("Problems updating " + current_file_name+ ". Please check your internet connection and refer to "+toolname+"_logfile for more information about the error.");
			}
		}



		// Second phase: binary and text files whose names depend on the refreshed count.
		support_files=new ArrayList<String>();
		// Re-reads the count from the release notes just downloaded, or from the old local copy if
		// that download failed.
		updateLocalHotspotCount();
		
		for (int i=1;i<=number_hotspot_files;i++){
			support_files.add("hotspots_"+i+".txt");
			support_files.add("icon_"+i+".jpg");
		}
		// The user-defined hotspot text file is not in this list, so its local copy is never
		// replaced; only its icon is fetched.
		support_files.add("icon_userdefined.jpg");

		support_files.add(pathwaygenelist_file_name);
		support_files.add(softwareUpdate_file_name);
		support_files.add("d3start.txt");
		support_files.add("d3end.txt");

		// Same date check and error handling as the first phase.
		for (String current_file_name : support_files){
			try{
				URL fileToUpdate=new URL(base_url+current_file_name);
				URLConnection connection = new URL(base_url+current_file_name).openConnection();
				connection.setConnectTimeout(200);
				connection.setReadTimeout(200);
				connection.getContent();
				File local =new File(supportFiles_folder+"/"+current_file_name);
				long lastModified = connection.getLastModified();
				long lastModified_local=local.lastModified();
				if (lastModified==0) {
					throw new Exception("Cannot access "+ base_url+current_file_name);
				}
				else if (!forceDownload && lastModified_local >= lastModified){
					continue;
				}
				
				// Copied byte for byte, so the JPG icons are not altered by line handling.
				InputStream in = fileToUpdate.openStream();
				int read;
				// 1 KB chunks until read returns -1.
				byte[] bytes = new byte[1024];
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(supportFiles_folder+"/"+current_file_name));
				while ((read = in.read(bytes)) != -1) {
					stream.write(bytes, 0, read);
				}
				stream.close();                	  
				in.close();

			}
			catch (Exception e){
				
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				D3O_exception.appendStringLogFile_software(errors.toString());
				new D3O_exception("Problems updating " + current_file_name+ ". Please check your internet connection and refer to "+toolname+"_logfile for more information about the error.");
			}
		}

		//final notice
		String messageToPrint=new String("\n\n");
		// Builds the returned text from the server release notes; a failure shows one connection
		// message.
		try {
			URLConnection connection = new URL(base_url+releaseNotes_file_name).openConnection();
			connection.setConnectTimeout(200);
			connection.setReadTimeout(200);
			connection.getContent();
			URL fileReleaseNotes_hotspot=new URL(base_url+releaseNotes_file_name);
			BufferedReader in = new BufferedReader(new InputStreamReader(fileReleaseNotes_hotspot.openStream()));
			// The header is skipped.
			String inputLine=in.readLine();//header
			// The count line is skipped; only the note text follows.
			inputLine=in.readLine();//nfiles
			while ((inputLine = in.readLine()) != null) {	
				// "#" lines become a dashed rule followed by a blank line.
				if (inputLine.startsWith("#")){
					messageToPrint+="--------------------------\n\n";
				}
				else{
					messageToPrint+=inputLine +"\n";
				}
			}								
			in.close();
		}
		catch (Exception ev){
			
			// The stack trace goes to the software log, and the user sees a short message.
			StringWriter errors = new StringWriter();
			ev.printStackTrace(new PrintWriter(errors));
			if (progressBarFrame!=null) progressBarFrame.dispose();
			D3O_exception.appendStringLogFile_software(errors.toString());
			new D3O_exception("Problems connecting to the server. Please check your internet connection and refer to DrabeTix_logfile for more information about the error.");
		}	
		//reload local files
		hotspots_loaded=new ArrayList<LoaderHotspotFileReformatted>();
		// Reloads the hotspot files with the count just read, so the next viewer build uses the
		// updated set.
		for (int i=1;i<=number_hotspot_files;i++){
			hotspots_loaded.add(new LoaderHotspotFileReformatted(supportFiles_folder+"/hotspots_"+i+".txt"));
		}
		// The user-defined file is appended last, matching the startup order.
		hotspots_loaded.add(new LoaderHotspotFileReformatted(supportFiles_folder+"/hotspots_userdefined.txt"));
		// Reloads the gene-set file, which may have been replaced above.
		genePathwaysFile=new LoaderGenePathwaysFile(pathwaygenelist_file_fullPath);
		
		// Starts with two newlines, followed by the release notes when they were read.
		return messageToPrint;

	}

	/*
	 * Returns -1 if the server file cannot be checked, 0 if the local file is up to date, 1 if the server file is newer.
	 */
	public int check_new_version_support_files(String server_file_name,String local_file_name){  
		// Compares the server's Last-Modified header with the local file's modification time.
		try {
			URLConnection connection = new URL(base_url+server_file_name).openConnection();
			connection.setConnectTimeout(200);
			connection.setReadTimeout(200);
			// Forces the request within 200 ms, so an unreachable server throws and gives -1.
			connection.getContent();
			File local =new File(local_file_name);
			// 0 when the server sends no Last-Modified header.
			long lastModified = connection.getLastModified();
			// 0 for a missing local file, so a dated server file then counts as newer and gives 1.
			long lastModified_local=local.lastModified();

			// Without a server date no comparison is possible.
			if (lastModified==0){
				return -1;
			}
			else if (lastModified_local >= lastModified ){
				// Equal times count as up to date, so only a strictly newer server file gives 1.
				return 0;
			}
			else return 1;
		} catch(Exception e) {
			return -1;
		}
	}



	/**
	 * Opens the file's URI in the default browser through java.awt.Desktop; without desktop
	 * support it throws so the caller can report it.
	 */
	public void openHTML(String htmlFilePath) throws Exception{
		// Desktop support is checked first because Desktop.getDesktop throws where it is
		// unsupported.
		if (Desktop.isDesktopSupported()) {
			File htmlFile = new File(htmlFilePath);
			// The file path is turned into a file: URI before it is passed to the browser.
			Desktop.getDesktop().browse(htmlFile.toURI());
		} else {
			throw new Exception("Unable to automatically open browser");
		}
	}


	// resolves a classpath resource (copied to a temp file when inside a jar) or a plain file path
	private File openFile (String resource) throws Exception{
			// Looks up the name as a classpath resource first, then as a file-system path. Returns
			// null only for an empty name.
			File file = null;

			// An empty name gives null; createD3 uses this to skip the optional phenotype file
			// when its path is empty.
			if(resource.length() == 0) {
				return null;
			}
			// A leading "/" makes the lookup relative to the classpath root.
			URL res = getClass().getResource(resource);
			if(res != null) {
				// A resource inside a jar cannot be opened as a File, so its bytes are copied to a
				// temp file.
				if(res.toString().startsWith("jar:") ) {
					InputStream input = getClass().getResourceAsStream(resource);
					 // A new temp file is made on each call; its name gets a random middle part.
					 file = File.createTempFile("tempfile", ".tmp");
					OutputStream out = new FileOutputStream(file);
					int read;
					byte[] bytes = new byte[1024];

					while((read = input.read(bytes)) != -1) {
						out.write(bytes, 0, read);
					}
					input.close();
					// The temp copy is removed when the JVM exits.
					file.deleteOnExit();
					out.close();
				} else {
					// Resources on a plain directory classpath are used in place, through the
					// URL's path.
					file = new File(res.getFile());
				}
			}
			else {
				// On Windows a leading "/" is dropped, so "/distributed_supportFiles/x" resolves
				// against the working directory.
				if (System.getProperty("os.name").toLowerCase().contains("windows")){
					resource=resource.startsWith("/")?resource.substring(1):resource;
				}
				// Absolute paths, such as the support and output files, reach this branch when
				// they are not on the classpath.
				file = new File(resource);
			}
			// A missing file throws an unchecked exception naming the path.
			if (file!=null && !file.exists()) {
				throw new RuntimeException("Error: File " + file + " not found!");
			} 
			return file;
	}

	// lightens (positive percent) or darkens (negative percent) a "#rrggbb" color
	private String shadeColor(String color, double percent) {
		// The text after "#" is read as a 24-bit hexadecimal value, so the input must have the
		// "#rrggbb" form.
		int colorValue = Integer.parseInt(color.substring(1), 16);
		// A positive percent moves each channel toward 255 (lighter); a negative one moves it
		// toward 0 (darker).
		int target = percent < 0 ? 0 : 255;
		// The size of the step is the absolute fraction; 0.5 covers half the distance to the
		// target.
		double amount = percent < 0 ? percent * -1 : percent;
		// Splits the value into its red, green and blue bytes.
		int R = colorValue >> 16; 
		int G = (colorValue >> 8) & 0xFF; 
		int B = colorValue & 0xFF; 
		// Adding 0x1000000 forces seven hex digits, and substring(1) drops the extra one, keeping
		// leading zeros. For example, "#000000" at 0.5 gives round(127.5) = 128 per channel, which
		// is "#808080".
		String ret="#" + Integer.toHexString((int)(0x1000000 + (Math.round((target - R) * amount) + R) * 0x10000 + (Math.round((target - G) * amount) + G) * 0x100 + (Math.round((target - B) * amount) + B))).substring(1);
		return ret;
	}


	/**
	 * Writes the viewer page into the parser's output folder. It copies the start template, then
	 * JavaScript declarations built from the parser's files, the phenotype file, pathways and
	 * column headers, then the end template. Scripts, styles and images are copied next to the
	 * page, and the page path is returned.
	 */
	public String createD3(String variantTypeTXT,String mutationTooltipTXT,String geneVisibleTXT,String geneHotspotTXT,String phenotypesTXT) throws Exception{
		// The output folder's last name part is used as the project name on the page.
		Path p = Paths.get(parser.getOutputFolder());
		// For a folder "/out/My_run/" this gives "My_run".
		String projectNameFolder = p.getFileName().toString();

		// Default name, used only when the folder name is empty.
		String html_output="DrabeTix_output.html";
		// For example, "My_run" gives "My_run_output.html".
		if (projectNameFolder.length()>0){
			html_output=projectNameFolder+"_output.html";
		}
		// Plain concatenation, so getOutputFolder must end with a separator for the page to land
		// inside the folder.
		String return_name=parser.getOutputFolder()+html_output;

		// Both templates come from the support folder, so they can be replaced by
		// updateSupportFiles.
		String d3_start = supportFiles_folder+"/d3start.txt";
		String d3_end = supportFiles_folder+"/d3end.txt";

		// Bundled scripts and styles copied beside the page after it is written; they are not read
		// from the support folder.
		ArrayList<String> support_files=new ArrayList<String>();
		support_files.add("/distributed_supportFiles/d3.min.js");
		support_files.add("/distributed_supportFiles/jscolor.min.js");
		support_files.add("/distributed_supportFiles/jquery-3.1.0.min.js");
		support_files.add("/distributed_supportFiles/jspdf.min.js");		
		support_files.add("/distributed_supportFiles/datatables.min.js");
		support_files.add("/distributed_supportFiles/datatables.min.css");
		support_files.add("/distributed_supportFiles/spin.min.js");

		
		// Overwrites any earlier page of the same name in the output folder.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(return_name));
		// openFile finds this absolute path on disk, since it is not a classpath resource.
		File in_file = openFile(d3_start);
		BufferedReader in = new BufferedReader(new FileReader(in_file));
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			out.write(inputLine.getBytes());
			out.write(System.lineSeparator().getBytes()); 
		}
		in.close();

		// One JavaScript line per pathway, in the order getPathwayList returns.
		String [] names=genePathwaysFile.getPathwayList();
		for (int i=0;i<names.length;i++){
			String p1=names[i];
			// A pathway "P1" with genes A and B becomes pathways["P1"] = "A B "; with a trailing
			// space.
			String toprint="pathways[\""+p1+"\"] = \"";//pathways["TP53 Pathway"]= TP53 ATM;
			ArrayList<String> gs=genePathwaysFile.getGeneLists(p1);
			for (int k=0;k<gs.size();k++){
				toprint+=gs.get(k)+" ";
			}
			// Closes the string literal and the statement.
			toprint+="\";";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
		out.flush();
		// projectName is written only when the folder name is non-empty.
		if (projectNameFolder.length()>0){
			String toprint="projectName =\""+projectNameFolder+"\";";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
		out.flush();

		//variantTypeTXT
		File in_file_varianttype=openFile(variantTypeTXT);
		// The variant-type file's first line holds the totals; its second line is a header; data
		// rows follow.
		BufferedReader varianttype = new BufferedReader(new FileReader(in_file_varianttype));
		// The first line is read before the loop so its totals can be written first.
		inputLine = varianttype.readLine();
		// The first five tab fields are the total, non-synonymous, insertion, deletion and other
		// counts; "120\t80\t10\t20\t10" gives mut_total = 120 and so on.
		String[] row_split0 = inputLine.split("\\t");

		//mutation_types
		String toprint0 = " var mut_total = " + row_split0[0]+";";
		// Each count is written as a JavaScript var statement.
		out.write(toprint0.getBytes());
		out.write(System.lineSeparator().getBytes());  
		toprint0 = " var mut_nonsyn = " + row_split0[1]+";";
		out.write(toprint0.getBytes());
		out.write(System.lineSeparator().getBytes());  
		toprint0 = " var mut_ins = " + row_split0[2]+";";
		out.write(toprint0.getBytes());
		out.write(System.lineSeparator().getBytes());  
		toprint0 = " var mut_del = " + row_split0[3]+";";
		out.write(toprint0.getBytes());
		out.write(System.lineSeparator().getBytes());  
		toprint0 = " var mut_other = " + row_split0[4]+";";
		out.write(toprint0.getBytes());
		out.write(System.lineSeparator().getBytes());  

		//max genes loaded
		if (D3O_advancedoptions.more_genes_available_in_original_source_files){
			// max_genes is written only when D3O_advancedoptions reports more genes in the source
			// files; otherwise -1 is written.
			toprint0 = " var max_genes_loaded = " + D3O_advancedoptions.max_genes+";";
			out.write(toprint0.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
		else{
			// -1 is written when no more genes are available.
			toprint0 = " var max_genes_loaded = -1;";
			out.write(toprint0.getBytes());
			out.write(System.lineSeparator().getBytes()); 
		}

		// Skips the header line before the sample rows.
		inputLine = varianttype.readLine(); //header
		// Counts sample rows; it becomes ncols below, and zero rows abort the page.
		int nlines=0;
		while ((inputLine = varianttype.readLine()) != null) {
			// Column 0 is the sample id; the remaining columns are that sample's alterations.
			String[] row_split = inputLine.split("\\t");
			String sampleid=row_split[0];
			// Copies all columns after the first; a row with only an id gives an empty array.
			String [] alterations= Arrays.copyOfRange(row_split, 1, row_split.length);

			if (alterations == null) {
				varianttype.close();
				out.close();
				throw new Exception("Issues creating the DrabeTix HTML. Please make sure you selected the right headers in the mandatory columns");
			} 
			ArrayList<String> alteration_string = new ArrayList<String>(Arrays.asList(alterations));
			// The alteration fields are combined by ParserVariantFile.join with "," as separator.
			String row = ParserVariantFile.join(",",alteration_string);
			// All whitespace is removed, so the alterations string has no spaces.
			row=row.replaceAll("\\s","");
			// One data_from_file.push statement per sample.
			String toprint = "data_from_file.push({ sid:\"" +sampleid +"\", alterations:\"" +row +"\"});";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
			nlines++;
		}	
		// No sample rows means the chosen columns gave no usable data, so the page is abandoned
		// with an exception.
		if (nlines==0){
			varianttype.close();
			out.close();
			throw new Exception("Issues creating the DrabeTix HTML. Please make sure you selected the right headers in the mandatory columns");
		}  
		
		//mutationTooltipTXT
		File in_file_tooltip=openFile(mutationTooltipTXT);
		// The tooltip file has a header line, then one row per sample: the id, then the tooltip
		// fields.
		BufferedReader tooltip_reader = new BufferedReader(new FileReader(in_file_tooltip));
		// The header line is skipped.
		inputLine = tooltip_reader.readLine(); //header
		while ((inputLine = tooltip_reader.readLine()) != null) {
			// The first tab field is the sample id.
			String[] row_split = inputLine.split("\\t");
			String sampleid=row_split[0];
			String [] tooltip= Arrays.copyOfRange(row_split, 1, row_split.length);
			ArrayList<String> tooltip_string = new ArrayList<String>(Arrays.asList(tooltip));
			String row = ParserVariantFile.join(",",tooltip_string);
			// Double quotes are removed so a field cannot close the JavaScript string it is placed
			// in.
			row=row.replaceAll("\"","");
			// One data_from_file_tooltip.push statement per tooltip row.
			String toprint = "data_from_file_tooltip.push({ sid:\"" +sampleid +"\", tooltip:\"" +row +"\"});";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}	

		//genes sorted by gene-level count
		Map<String, Integer> genes_in_file_sorted = ParserVariantFile.sortByValue(parser.hash_overall_unique_gene_withVariantCount_geneLevel);
		// Gene names in the order returned by ParserVariantFile.sortByValue for the gene-level
		// counts. Their number becomes nrows below.
		Iterator<String> it_visible_genes = genes_in_file_sorted.keySet().iterator();
		while (it_visible_genes.hasNext()){
			// Each gene is pushed as one quoted string.
			String toprint = "genes_from_file.push(\"" +it_visible_genes.next()+ "\");";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
		
		//genes sorted by variant-level count
		Map<String, Integer> genes_in_file_sorted_variantcount = ParserVariantFile.sortByValue(parser.hash_overall_unique_gene_withVariantCount_variantLevel);
		// The same listing, ordered by the variant-level counts.
		Iterator<String> it_genes_variantcount = genes_in_file_sorted_variantcount.keySet().iterator();
		while (it_genes_variantcount.hasNext()){
			String toprint = "genes_from_file_variantcount.push(\"" +it_genes_variantcount.next()+ "\");";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
						
		//geneVisibleTXT
		File in_file_geneVisible=openFile(geneVisibleTXT);
		// One gene name per line, trimmed and upper-cased before writing.
		BufferedReader geneVisible_reader = new BufferedReader(new FileReader(in_file_geneVisible));
		while ((inputLine = geneVisible_reader.readLine()) != null) {
			// Upper-casing makes "tp53" and "TP53" the same name on the page.
			String g_name = inputLine.trim().toUpperCase();
			String toprint = "genes_visible.push(\"" +g_name+ "\");";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
		geneVisible_reader.close();
		//geneHotspotTXT
		File in_file_geneHotspot=openFile(geneHotspotTXT);
		// The hotspot gene file is written the same way as the visible genes.
		BufferedReader geneHotspot_reader = new BufferedReader(new FileReader(in_file_geneHotspot));
		while ((inputLine = geneHotspot_reader.readLine()) != null) {
			// Trimmed and upper-cased like the visible genes.
			String g_name = inputLine.trim().toUpperCase();
			String toprint = "genes_withhotspot.push(\"" +g_name+ "\");";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}
		geneHotspot_reader.close();
		

		//phenotypes file is optional
		try{
			// An empty phenotype path gives null and the whole block is skipped. A missing file
			// throws and is logged by the catch below.
			File in_file_phenotypes=openFile(phenotypesTXT);
			// The phenotype block runs only when a file was found.
			if(in_file_phenotypes!=null){
				BufferedReader phenotypes_reader = new BufferedReader(new FileReader(in_file_phenotypes));

				ArrayList<String> phenotypes=new ArrayList<String>();
				// Phenotypes listed in the phenotype parser are left out of both the sample rows
				// and the definitions.
				ArrayList<String> phenotypes_hide=null;
				// The phenotype parser is created during window setup and is normally present
				// here.
				if (parserPhenotypes!=null){
					phenotypes_hide=parserPhenotypes.phenotypes_to_hide;
				}
				// Phenotype name to (option value to colour). It collects every value seen so the
				// definitions below can list them.
				HashMap<String, HashMap<String, String>> phenotype_optionsAndColors=new HashMap<String, HashMap<String, String>>();//phenotype -> (option -> color)

				// Header fields by column; column 0 is the sample id.
				String[] header=null;
				// Reads until the first non-comment line, takes it as the header and stops.
				while ((inputLine = phenotypes_reader.readLine()) != null) {
					// Lines starting with "#" are skipped before the header.
					if (inputLine.startsWith("#")) continue;
					// Splits on tabs; the sample rows below use the same column positions.
					header = inputLine.split("\t");
					// Columns with blank header names are not phenotypes, so phenotypes holds only
					// named columns, in column order.
					for (int j = 1; j < header.length; j++) {
						if (header[j].trim().length()>0){
							phenotypes.add(header[j].trim());
							HashMap<String, String> inner=new HashMap<String, String>();
							phenotype_optionsAndColors.put(header[j].trim(),inner);
						}
					}	
					// Only the first non-comment line is used as the header.
					break;
				}
				// Palette handed out to option values in turn.
				Color[] colors={
						     Color.decode("#8c510a"),Color.decode("#bf812d"),Color.decode("#dfc27d"),Color.decode("#f6e8c3"),Color.decode("#c7eae5"),Color.decode("#5aae61")
						     ,Color.decode("#762a83"),Color.decode("#e7d4e8"),Color.decode("#c2a5cf")
						     ,Color.decode("#1b7837"),Color.decode("#7f3b08"),Color.decode("#b35806")
						     ,Color.decode("#e08214"),Color.decode("#fdb863"),Color.decode("#67001f")
						     ,Color.decode("#b2182b"),Color.decode("#d6604d"),Color.decode("#f4a582")
						     ,Color.decode("#9970ab"),Color.decode("#fddbc7")
						     ,Color.decode("#fee090"),Color.decode("#ffffbf")
						     ,Color.decode("#c7eae5"),Color.decode("#80cdc1")
						     ,Color.decode("#35978f")
						     };
				// Palette position shared by all phenotypes; it moves on for every new value, so
				// colours keep cycling across the whole file.
				int colors_i=0;
				// Receives a name only when a phenotype name is empty, which the header filter
				// above does not allow.
				HashSet<String> phenotypes_with_empty_options =new HashSet<String>();

				// The remaining lines are sample rows, written as sid plus comma-separated values.
				while ((inputLine = phenotypes_reader.readLine()) != null) {
					String toprint=" data_from_file_phenotypes.push({ sid:\"";
					String[] single_line = inputLine.split("\t",-1);
					// The -1 limit keeps empty trailing values, so each value stays aligned with
					// its header column.
					String sampleid=single_line[0].trim();
					// Rows without an id are skipped.
					if (sampleid.length() == 0) continue;
					// Only samples that the parser found in the variant files are written.
					if (!parser.hash_sample_gene_mutinfo.containsKey(sampleid)) continue;

					toprint+=sampleid + "\", phenotypes:\"";
					// j counts named columns only, so phenotypes.get(j-1) is the name of the
					// current column.
					int j = 0;
					// Header "sid\tAge\t\tStage" gives phenotypes [Age, Stage], and row
					// "S1\t60\tx\tII" is written as phenotypes:"60,II".
					for (int j_full = 1; j_full < single_line.length; j_full++) {
						String entry = single_line[j_full].trim();
						// Values under blank header columns are dropped.
						if (header[j_full].trim().length()==0){
							continue;
						}
						// j is advanced before the hidden check, so skipping a hidden column keeps
						// the count aligned.
						j++;
						// Hidden phenotypes are left out of the row but still get colours if their
						// values occur elsewhere.
						if (phenotypes_hide!=null){
							if (phenotypes_hide.contains(phenotypes.get(j-1))) continue;
						}
						// Quotes are removed so the value cannot end the JavaScript string.
						entry=entry.replaceAll("\"","");
						// Commas are removed because commas separate the values in the row string.
						entry=entry.replace(",","");
						toprint+=entry+",";
						// The colour map is keyed by the trimmed phenotype name, like the header
						// entries.
						String ph = phenotypes.get(j - 1).trim();
						if (ph.length() == 0){
							phenotypes_with_empty_options.add(ph);
						}
						// Every named column got a colour map when the header was read, so this
						// lookup finds one.
						HashMap<String, String> inner=phenotype_optionsAndColors.get(ph);
						// Colours are given out only the first time a value is seen for this
						// phenotype.
						if (inner.get(entry)==null){
							//assign the next color not yet used by this phenotype
							Color clr=colors[colors_i];
							// The shared position moves on before a clash is checked.
							colors_i=(colors_i+1)%colors.length;
							// Masking keeps the 24-bit RGB and drops alpha. A colour of 0x00ff00
							// prints as "ff00" and is padded to "00ff00".
							String hexColor = Integer.toHexString(clr.getRGB() & 0xffffff);
							// Left-pads with zeros to six digits.
							if (hexColor.length() < 6) {
								hexColor = "000000".substring(0, 6 - hexColor.length()) + hexColor;
							}
							hexColor="#"+hexColor;
							// Skips colours this phenotype already uses, trying at most the
							// palette length; when all are taken, the last one tried is used
							// again.
							for (int count=0;inner.values().contains(hexColor) && count<colors.length;count++){
								colors_i=(colors_i+1)%colors.length;
								clr=colors[colors_i];
								hexColor = Integer.toHexString(clr.getRGB() & 0xffffff);
								if (hexColor.length() < 6) {
									hexColor = "000000".substring(0, 6 - hexColor.length()) + hexColor;
								}
								hexColor="#"+hexColor;
							}
							// The colour map is changed in place; the put stores the same map
							// again.
							inner.put(entry,hexColor);
							phenotype_optionsAndColors.put(ph,inner);
						}
					}
					// Drops the trailing comma after the last value.
					toprint=toprint.substring(0, toprint.length() - 1);
					toprint+="\"});";
					out.write(toprint.getBytes());
					out.write(System.lineSeparator().getBytes());
				}
				phenotypes_reader.close();

				//phenotype definitions and color pickers
				for (int j = 1; j < header.length; j++) {
					// Second pass over the header: one definition and one colour-picker block per
					// named, non-hidden phenotype.
					String h_name = header[j].trim();
					// Hidden phenotypes get no definition and no colour picker.
					if (phenotypes_hide!=null){
						if (phenotypes_hide.contains(h_name)) continue;
					}
					if (h_name.trim().length()==0){
						continue;
					}
					// Spaces become "_" so the name can be used in the toggle element's id.
					String h_name_div=h_name.replaceAll(" ","_");
					// Builds, as JavaScript text, a clickable title that shows or hides this
					// phenotype's colour pickers.
					String toprint_data = "data1 = '<a href=\"javascript:toggle(toggleDiv_"+h_name_div+");\">Phenotype: "+h_name+"</a>'";
					toprint_data+=System.lineSeparator()+"data1 = data1 +'<div id=\"toggleDiv_"+h_name_div+"\" style=\"display: none; background : white\" >';";
					toprint_data+=System.lineSeparator()+"data1 = data1 +'<table>';";

					// phenotypes.push record: name, type, then the options map built below.
					toprint0 = " phenotypes.push({ name: \"";
					toprint0+=h_name + "\", type: \"";
					// All values seen for this phenotype, with their assigned colours.
					HashMap<String, String> inner=phenotype_optionsAndColors.get(h_name);

					boolean numeric=false; //true only if all options can be compared as numbers
					// Numeric means CustomContinuousPhenotypeComparator sorted all values without
					// throwing.
					try{
						// Sorting is tried only to see whether the comparator accepts every value.
						List<String> sortedValues = new ArrayList<String>(inner.keySet());
						Collections.sort(sortedValues, new CustomContinuousPhenotypeComparator());
						
						// Reached only if the sort finished.
						numeric=true;
					}
					catch (Exception ex){
						numeric=false;
					}

					// Continuous requires more than four distinct values and a successful numeric
					// sort; anything else is discrete.
					if (inner.keySet().size() > 4 && numeric==true) {
						toprint0+="continuous";
					}
					else{
						toprint0+="discrete";
					}
					toprint0+="\", options: {";

					// Continuous phenotypes store the minimum, median and maximum plus three
					// shades of one colour.
					if (inner.keySet().size() > 4 && numeric==true) {
						// The values are sorted again for the min, median and max lookups.
						List<String> sortedValues = new ArrayList<String>(inner.keySet());
						Collections.sort(sortedValues, new CustomContinuousPhenotypeComparator());
						// Index of the largest value.
						int max_i=(sortedValues.size()-1);
						toprint0+=" value_min: \""+sortedValues.get(0) +"\", ";
						
						int med_i=max_i/2;
						// For 6 values, max_i = 5 and med_i = 2, so the third smallest value is
						// taken as the median.
						toprint0+=" value_median: \""+sortedValues.get(med_i)+"\", ";
						toprint0+=" value_max: \""+sortedValues.get(max_i) +"\", ";
						
						// The base colour is the one assigned to the largest value.
						String col_max=inner.get(sortedValues.get(max_i));
						
						// Each step is halfway toward white. A max of "#000000" gives a median of
						// "#808080" and a min of "#c0c0c0".
						String col_med=shadeColor(col_max,0.5);
						// The min colour is made by lightening the median colour by another half.
						String col_min=shadeColor(col_med,0.5);

						toprint0+=" color_min: \""+col_min +"\", ";
						toprint0+=" color_median: \""+col_med +"\", ";
						toprint0+=" color_max: \""+col_max +"\"";
						// The hidden input's id/name ties this picker to the phenotype and to the
						// max colour.
						String name_single_button_3="pick...col..."+h_name+"..." + "color_max";
						toprint_data+=System.lineSeparator()+"data1 = data1 +'<tr><td>';";
						
						// A jscolor button that writes its value into the hidden input and calls
						// updatePhenotype on change.
						toprint_data+=System.lineSeparator()+"data1 = data1 + '<button class=\"jscolor {closable:true,closeText:\\'Close picker\\',onFineChange:\\'updatePhenotype(this)\\',valueElement:\\'"+name_single_button_3+"\\'}\">Pick color max</button><br/>';";
						toprint_data+=System.lineSeparator()+"data1 = data1 + '<input name=\""+name_single_button_3+"\" type=\"hidden\" id=\""+name_single_button_3+"\" value=\""+col_max+"\">';";
						toprint_data+=System.lineSeparator()+"data1 = data1 +'</td></tr>';";

					}
					else{
						// No values at all leaves the options map empty.
						if (inner.keySet().size() == 0) {
						}
						else{//discrete options
							// Values appear in HashMap key order, not sorted.
							Iterator<String> it = inner.keySet().iterator();
							while (it.hasNext()) {
								String option = it.next();	
								// Empty values are skipped, since the set of phenotypes with empty
								// options is never filled.
								if (option.length()==0 && !phenotypes_with_empty_options.contains(option) ) continue;		
								// Quotes and commas are removed so the value can be used as a
								// JavaScript key and in ids.
								option=option.replaceAll("\"","");
								option=option.replaceAll(",","");
								toprint0 += " \""+option + "\" : ";
								String col = inner.get(option);
								toprint0 += "\"" + col + "\",";
								
								// One colour picker per value, tied to it through the hidden input
								// id.
								String name_single_button="pick...col..."+h_name+"..."+option;
								toprint_data+=System.lineSeparator()+"data1 = data1 +'<tr><td>';";
								
								toprint_data+=System.lineSeparator()+"data1 = data1 + '<button class=\"jscolor {closable:true,closeText:\\'Close picker\\',onFineChange:\\'updatePhenotype(this)\\',valueElement:\\'"+name_single_button+"\\'}\">Pick color "+option+"</button>';";
								toprint_data+=System.lineSeparator()+"data1 = data1 + '<input name=\""+name_single_button+"\" type=\"hidden\" id=\""+name_single_button+"\" value=\""+col+"\">';";
								toprint_data+=System.lineSeparator()+"data1 = data1 +'</td></tr>';";
							}
							// Removes the trailing comma after the last option pair; an empty
							// options map reaches here only when all its values were skipped.
							toprint0 = toprint0.substring(0, toprint0.length() - 1);						
						}
					}
					// Closes the options map and the push call.
					toprint0+="}});";
					out.write(toprint0.getBytes());
					out.write(System.lineSeparator().getBytes());

					// Registers the toggle element id for the page script.
					String toprint1 = "toggleDivs_phenotypes.push(\"toggleDiv_"+h_name_div+"\")";
					out.write(toprint1.getBytes());
					out.write(System.lineSeparator().getBytes());  

					// Closes the picker table and appends the block to the page element with id
					// "button_color_labels2".
					toprint_data+=System.lineSeparator()+"data1 = data1 +'</table></div>';";
					// The block is added to the page through jQuery append.
					toprint_data+=System.lineSeparator()+"jQuery(\"#button_color_labels2\").append(data1);";
					toprint_data+=System.lineSeparator();
					out.write(toprint_data.getBytes());
					out.write(System.lineSeparator().getBytes());
				}

			}
		}
		catch (Exception ex){
			// Any phenotype error is only logged; the rest of the page is still written without a
			// full phenotype section.
			ArrayList<String> toprint_log=new ArrayList<String>();toprint_log.add("Issues with the Phenotype file. Details on the error below.");
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			toprint_log.add(errors.toString());
			if (progressBarFrame!=null) progressBarFrame.dispose();	
			D3O_exception.appendStringLogFile(toprint_log);
		}

		// Full header list; the tooltip column indices below point into it.
		ArrayList<String> all_cols=parser.getColumnHeaders();
		//table column headers
		String toprint1 = "data_from_file_tooltip_header.push({name:\"Sample ID\", type:\"text\" });";
		// The first four table columns are fixed: sample id, gene, variant type, variant.
		out.write(toprint1.getBytes());
		out.write(System.lineSeparator().getBytes());  

		toprint1 = "data_from_file_tooltip_header.push({name:\"Gene\", type:\"text\" });";
		out.write(toprint1.getBytes());
		out.write(System.lineSeparator().getBytes());  
		toprint1 = "data_from_file_tooltip_header.push({name:\"Variant Type\", type:\"text\" });";
		out.write(toprint1.getBytes());
		out.write(System.lineSeparator().getBytes());  
		toprint1 = "data_from_file_tooltip_header.push({name:\"Variant\", type:\"text\" });";
		out.write(toprint1.getBytes());
		out.write(System.lineSeparator().getBytes());  
		// Tooltip column indices and their types are parallel lists read at the same position.
		ArrayList<Integer>datatable_header=parser.getTooltipColumns();
		// The type at position i belongs to the column at position i.
		ArrayList<String>datatable_header_types=parser.getTooltipColumnsTypes();
		// One extra table column per tooltip column, in the user's chosen order.
		for (int i=0;i<datatable_header.size();i++){
			String toprint = "data_from_file_tooltip_header.push({name:\"" + all_cols.get(datatable_header.get(i)) +"\", type:\""+datatable_header_types.get(i)+"\" });";
			out.write(toprint.getBytes());
			out.write(System.lineSeparator().getBytes());  
		}

		// nrows is the number of genes in the gene-level list.
		String toprint = "var nrows=" +genes_in_file_sorted.size()+ ";";
		out.write(toprint.getBytes());
		out.write(System.lineSeparator().getBytes());  
		// ncols is the number of sample rows written from the variant-type file.
		toprint = "var ncols=" +nlines+ ";";
		out.write(toprint.getBytes());
		out.write(System.lineSeparator().getBytes());  

		
		
		in.close();
		varianttype.close();
		tooltip_reader.close();
		// The end template closes the page after all generated lines.
		File in_file_end=openFile(d3_end);
		BufferedReader in2 = new BufferedReader(new FileReader(in_file_end));
		while ((inputLine = in2.readLine()) != null) {
			out.write(inputLine.getBytes());
			out.write(System.lineSeparator().getBytes()); 
		}
		in2.close();
		// The page is complete once this stream is closed.
		out.close();

		//copy javascript and css files next to the HTML
		for (int i=0;i<support_files.size();i++){
			// Each bundled script or style sheet is copied into the output folder.
			String current_js_resource=support_files.get(i);
			// Resources are taken from the jar or the classpath through openFile.
			File in_file_js= openFile(current_js_resource);
			// Keeps only the name after the last "/", so the page can refer to the files by name.
			String outputfilename=parser.getOutputFolder()+current_js_resource.substring(current_js_resource.lastIndexOf("/")+1);
			BufferedReader in_js = new BufferedReader(new FileReader(in_file_js));
			// false overwrites any earlier copy; lines are rewritten with the platform line
			// separator.
			BufferedOutputStream out_js = new BufferedOutputStream(new FileOutputStream(outputfilename,false));
			while ((inputLine = in_js.readLine()) != null) {
				out_js.write(inputLine.getBytes());
				out_js.write(System.lineSeparator().getBytes()); 
			}
			in_js.close();
			out_js.close();
		}
		//sort images
		File imageFile = openFile("/distributed_supportFiles/sort_both.png");
		// The sort icons are decoded and re-encoded as PNG into the output folder.
		ImageIO.write(ImageIO.read(imageFile),"PNG",new File(parser.getOutputFolder()+"sort_both.png"));
		imageFile = openFile("/distributed_supportFiles/sort_asc.png");
		ImageIO.write(ImageIO.read(imageFile),"PNG",new File(parser.getOutputFolder()+"sort_asc.png"));
		imageFile = openFile("/distributed_supportFiles/sort_desc.png");
		ImageIO.write(ImageIO.read(imageFile),"PNG",new File(parser.getOutputFolder()+"sort_desc.png"));
					
		//hotspot icons
		for (int i=1;i<=number_hotspot_files;i++){	
			// A numbered icon missing from the jar is skipped without stopping the page.
			try{
				imageFile = openFile("/distributed_supportFiles/icon_"+i+".jpg");
				ImageIO.write(ImageIO.read(imageFile),"JPG",new File(parser.getOutputFolder()+"icon_"+i+".jpg"));
			}
			catch(Exception ev){}
		}
		
		// The user-defined icon is copied last; a missing one throws.
		imageFile = openFile("/distributed_supportFiles/icon_userdefined.jpg");
		ImageIO.write(ImageIO.read(imageFile),"JPG",new File(parser.getOutputFolder()+"icon_userdefined.jpg"));
		
		// Full path of the page, which the caller opens and adds to the recent list.
		return return_name;
	}

}
