/*
 * An ImageJ plugin that runs the Grid_Cycloid_Arc plugin over a folder of images and saves each
 * image with one shared text file of measurements. run shows a bundled calibration image so the
 * user can set a global scale, then asks for input and output folders through fileChooserWrapper,
 * which leaves the chooser's directory in currentScratchDir. It then asks for naming settings and
 * filters the input folder by a regex on each file's base name, and the user may change that
 * selection. Each chosen image is opened, measured by the cycloid plugin, then passed to save,
 * which writes the image and rewrites the whole results table to the text file. processedImages
 * keeps one output name per saved image and must stay in step with the rows of the results table.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.io.FileSaver;
import ij.io.OpenDialog;
import ij.io.Opener;
import ij.plugin.PlugIn;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class Grid_Cycloid_Arc_Batch_Processor implements PlugIn {

  /**
   * Static, so the last folders and the dialog settings below carry over to the next run in the
   * same session; the IJ.register call in run keeps the class loaded so they are kept.
   */
  static File currentInputDir       = null;
  static File currentOutputDir      = null;
  /**
   * Set by fileChooserWrapper only when a folder is accepted, and copied by run into the
   * remembered input or output folder.
   */
  File currentScratchDir     = null;

  protected static String [] ftypes = { "Tiff", "Jpeg" };
  protected static String ftype = ftypes[0];
  /**
   * Indices into ftypes, used by save to test the chosen format.
   */
  protected static int TIFF = 0;
  protected static int JPEG = 1;
  /**
   * Matched against the whole base name with its extension removed; the default accepts any name
   * of at least one character.
   */
  protected static String inputFileMask = "^.+$";
  protected static String outputFileBase = "cycloids";
  protected static String outputBatchName = "batch1";

  protected static final String cycloidPluginName = "Grid_Cycloid_Arc";
  /**
   * Taken from the cycloid plugin after each run and used to find its results window by title.
   */
  protected String cycloidResultsTableTitle = "";
  /**
   * Output names in save order; entry i labels line i of the results table, so saveMeasurements
   * needs the two counts to be equal.
   */
  protected ArrayList processedImages = new ArrayList();

  public void run(String arg) {

    IJ.debugMode = false;

    if (!IJ.isJava14()) {
      IJ.error("Java 1.4 or later required for regex support");
      return;
    }

    if (IJ.versionLessThan("1.32j")) return;
    IJ.register(Grid_Cycloid_Arc_Batch_Processor.class);

    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ignored) {
    }

    IJ.log("Closing all images for " + cycloidPluginName + " batch operation\n");
    // Closing everything first means the only images open are the calibration image and the ones
    // this batch opens.
    WindowManager.closeAllWindows ();

    // Show the calibration image and set the scale from it
    ImagePlus calibrationImage = loadCalibrationImage();
    if (calibrationImage == null) return;
    calibrationImage.show();
    // The first call, given options, runs without a dialog and makes the scale global; the second
    // opens the Set Scale dialog so the user can measure on the calibration image.
    IJ.run ("Set Scale...", "global");
    IJ.run ("Set Scale...");
    String inputFileFolder;
    String outputFileFolder;

    // Get input file folder
    if (currentInputDir == null) {
      String defaultDir = OpenDialog.getDefaultDirectory();
      if (defaultDir != null) {
        currentInputDir = new File(defaultDir);
      }
    }
    if (IJ.debugMode) IJ.log("Current input folder: " + currentInputDir + "\n");
    inputFileFolder = selectDir("Select input folder...", currentInputDir);
    // An empty string means the chooser was cancelled or the selection was not a directory.
    if (inputFileFolder.equals("")) return;
    // currentScratchDir is the directory the chooser was showing, so the next run's chooser starts
    // there.
    currentInputDir = currentScratchDir;

    // Get output file folder
    if (currentOutputDir == null) {
      String defaultDir = OpenDialog.getDefaultDirectory();
      if (defaultDir != null) {
        currentOutputDir = new File(defaultDir);
      }
    }
    if (IJ.debugMode) IJ.log("Current output folder: " + currentOutputDir + "\n");
    outputFileFolder = selectDir("Select destination folder...", currentOutputDir);
    if (outputFileFolder.equals("")) return;
    currentOutputDir = currentScratchDir;

    // The path is checked again as a directory before any work is done.
    if (!checkDir(outputFileFolder)) {
      IJ.error("Invalid output folder:  " + outputFileFolder);
      return;
    }

    if (outputFileFolder.equals(inputFileFolder)) {
      IJ.log("Destination folder is the same as input folder");
    }

    if (!getParmsFromUser()) {
      return;
    }

    // Unload calibration image
    if (calibrationImage != null) {
      calibrationImage.hide();
      calibrationImage.flush ();
    }

    File dirFile = new File(inputFileFolder);
    // File.list returns null when the path is not a directory or cannot be read, so both cases
    // report no input files.
    String[] list = dirFile.list();
    if (list == null || list.length == 0) {
      IJ.error("No input files in " + inputFileFolder + " were found");
      return;
    }

    // Create a List object that will hold the selected files.
    ArrayList fileListToProcess = new ArrayList();

    // Prepare to search input file folder for matching image files
    Pattern inputFileMaskPattern;
    try {
      inputFileMaskPattern = Pattern.compile(inputFileMask);
    }
    catch ( PatternSyntaxException e) {
      IJ.error("Invalid input file mask " + inputFileMask);
      return;
    }

    // For each file in the input file folder, add to list if it is a file and it matches the mask
    for (int i = 0; i < list.length; i++) {
      // inputFileFolder ends with a separator added by fileChooserWrapper, so plain concatenation
      // forms a valid path.
      File fin = new File(inputFileFolder+list[i]);

      if (!fin.isDirectory()) {
        String name = list[i];
        // Only the last extension is removed: "a.b.tif" is tested as "a.b".
        int dotLoc = name.lastIndexOf(".");
        if (dotLoc>=0) {
          name = name.substring(0, dotLoc);
        }
        Matcher m = inputFileMaskPattern.matcher(name);
        // matches() needs the whole base name to fit the mask, not just a part of it.
        if (m.matches()) {
          fileListToProcess.add(fin);
        }
      }
    }

    // Check matched file list
    int numFiles = fileListToProcess.size();
    if (numFiles < 1) {
      IJ.error("No matching input files in " + inputFileFolder + " were found");
      return;
    }

    // Let user decide to select, or deselect, from the match list
    String[] fileToProcess = selectFiles("Select or Deselect input files...", (File[]) fileListToProcess.toArray(new File[numFiles]));

    boolean runBatch = true;
    ImagePlus imp;
    Opener opener = new Opener();
    IJ.showProgress(0.0);
    for (int i = 0; i < fileToProcess.length; i++) {
      File filef = new File(fileToProcess[i]);
      String dir = filef.getParent();
      if (dir!=null && !dir.equals("")) {
        String fileName = filef.getName();
        if (!fileName.equals("")) {
          imp = opener.openImage(dir+Prefs.getFileSeparator(), fileName);
          if (imp!=null) {
            imp.show();
            IJ.showStatus("Opened " + fileToProcess[i]);
            String pluginArg = "RUN_BATCH";
            // Only the first opened image gets an empty argument; every later image gets
            // "RUN_BATCH".
            if (runBatch) { runBatch = false; pluginArg = ""; }
            Grid_Cycloid_Arc cycloidPlugin = (Grid_Cycloid_Arc) IJ.runPlugIn(cycloidPluginName, pluginArg);
            if (cycloidPlugin == null) {
              IJ.error("Please install the " + cycloidPluginName + " plugin into the plugins folder");
              return;
            } else {
              cycloidResultsTableTitle = cycloidPlugin.getCycloidResultsTableTitle();
              // An empty title means there is no results table to read, so the batch stops.
              if (cycloidResultsTableTitle.equals("")) {
                IJ.error("Invalid cycloid results table");
                return;
              }
            }
            // save writes the image and then the measurements; a false result stops the whole
            // batch.
            boolean saveOK = save(imp, outputFileFolder, outputFileBase, ftype, outputBatchName);
            if (!saveOK) {
              IJ.error("Could not save image #"+(i+1));
              return;
            }
            IJ.log("Image processed " + (i + 1) + ": " + fileName);
            // The status shows the zero-based index i over the total, while the log line above
            // counts from one.
            IJ.showStatus(""+i+"/"+fileToProcess.length);
            IJ.showProgress((i + 1) / (double) fileToProcess.length);
            if (imp!=null) {
              imp.hide();
              imp.flush();
            }
          }
        }
      }
    }

    // The results table is closed once the batch ends, so the next run starts with an empty table
    // and the row check in saveMeasurements can pass.
    closeMeasurements();
    IJ.showProgress(1.0);
    IJ.showStatus("");
    IJ.log(IJ.freeMemory());
    IJ.log(cycloidPluginName + " fin.");
  }

  /**
   * Returns the chosen folder with a trailing separator, or "" on cancel or an invalid choice.
   */
  protected String selectDir(String dialog_title, File start_dir) {
    String[] fileVector = fileChooserWrapper(dialog_title, start_dir, false, null);
    return fileVector[0];
  }
  protected String[] selectFiles(String dialog_title, File[] file_list) {
    return fileChooserWrapper(dialog_title, null, true, file_list);
  }

  /**
   * Always returns at least one element. On cancel or failure that element is "". In folder mode
   * it is the selected path plus a separator, and in multi-select mode the array holds every
   * selected file path.
   */
  protected String[] fileChooserWrapper(String dialog_title, File start_dir, boolean multi_select, File[] file_list) {
    String [] returnFiles = new String[1];
    returnFiles[0] = "";

    String message = "";

    //Create a file chooser
    JFileChooser fc = null;
    try {
        fc = new JFileChooser();
    } catch (Throwable e) {
        IJ.error("This plugin requires Java 2 or Swing.");
        return returnFiles;
    }

    fc.setDialogTitle(dialog_title);
    if (!multi_select) {
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (start_dir != null) {
        fc.setCurrentDirectory(start_dir);
      }
    } else {
      // In multi-select mode the given files are preselected, so by default the user confirms the
      // regex matches and can deselect some.
      fc.setPreferredSize(new Dimension(640, 480));
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setMultiSelectionEnabled(true);
      if (file_list != null && file_list.length >= 1) {
        fc.setSelectedFiles(file_list);
      }
    }

    try {
      ScrollPane sp = new ScrollPane();
      sp.add(fc);
    }
    catch (HeadlessException ignored) {
    }

    int returnVal = fc.showOpenDialog(IJ.getInstance());
    // Any result other than approve, such as cancel or an error, returns the single empty string.
    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return returnFiles;
    }

    if (!multi_select) {
      // currentScratchDir changes only when the selection really is a directory.
      if (checkDir(fc.getSelectedFile().getPath())) {
        currentScratchDir = fc.getCurrentDirectory();
        returnFiles[0] = fc.getSelectedFile().getPath() + Prefs.getFileSeparator();
      }
    } else {
      File[] selectedFiles = fc.getSelectedFiles();
      int numFiles = selectedFiles.length;

      if (numFiles < 1) {
        return returnFiles;
      }
      returnFiles = new String[numFiles];
      for (int i = 0; i < numFiles; i++) {
        returnFiles[i] = selectedFiles[i].getPath();
      }
    }

    return returnFiles;
  }

  /**
   * Returns false for null, and true when the security manager refuses the check, so a folder that
   * cannot be examined is accepted.
   */
  protected boolean checkDir(String s) {
    if (s != null && s != "") {
      File f = new File(s);
      try {
        return f.isDirectory();
      } catch (SecurityException e) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same rules as checkDir, but tests for a regular file.
   */
  protected boolean checkFile(String s) {
    if (s != null && s != "") {
      File f = new File(s);
      try {
        return f.isFile();
      } catch (SecurityException e) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false if the image cannot be written, or if the measurements cannot be saved. In the
   * second case the image just written is deleted and processedImages is cleared.
   */
  protected boolean save(ImagePlus imp, String outputFileDir, String outputFileBaseName, String format, String batchName) {
    String outputDir = outputFileDir;
    if (!outputDir.endsWith(File.separator)) outputDir += File.separator;
    String name = imp.getTitle();
    int dotLoc = name.lastIndexOf(".");
    if (dotLoc>=0)
      name = name.substring(0, dotLoc);
    // If the title has no dot, dotLoc is -1 and the loop below adds the whole title, so a second
    // "img01" becomes "cycloids_img01_img01".
    String outputFileNameUnique = outputFileBaseName + "_" + name;
    // A name already used in this batch (as "img01.tif" and then "img01.png") takes the extension
    // too, giving "cycloids_img01_png", so no saved image or row is overwritten.
    while (processedImages.contains(outputFileNameUnique)) outputFileNameUnique += "_" + imp.getTitle().substring(dotLoc + 1);
    String path = outputDir + outputFileNameUnique;
    String p = "";
    FileSaver fs = new FileSaver(imp);
    if (format.equals(ftypes[JPEG])) {
      p = path+".jpg";
      if (!fs.saveAsJpeg(p)) return false;
    } else {
      p = path+".tif";
      if (!fs.saveAsTiff(p)) return false;
    }
    // The name is recorded only after the image is written, so processedImages counts saved images
    // for the row check.
    processedImages.add(outputFileNameUnique);

    // Save measurements. If not successful, then it indicates a problem with measurements so delete image file
    // and clear array for next image
    boolean mres = saveMeasurements(outputDir, batchName);
    if (!mres) {
      new File(p).delete();
      // After a failure run stops the batch, so the cleared list is not used again in this run.
      processedImages.clear();
    }
    return mres;
  }

  /**
   * Returns false on cancel or when the base or batch name is empty. The values are stored in the
   * static fields, so they become the next run's defaults. The mask is not checked here; run
   * compiles it later and reports a bad pattern.
   */
  protected boolean getParmsFromUser () {

    // Create generic dialog
    String className = this.getClass().getName().replace('_', ' ');
    String title = className + "...";
    GenericDialog dialog = new GenericDialog(title);

    dialog.addStringField("Input filename to match (using REGEX syntax):", inputFileMask, 40);
    dialog.addStringField("Output base filename:", outputFileBase, 40);
    dialog.addChoice("Output file format:", ftypes, ftype);
    dialog.addStringField("Output batch experiment name:", outputBatchName, 40);
    dialog.showDialog();
    if (dialog.wasCanceled()) {
      return false;
    }

    inputFileMask = dialog.getNextString();
    outputFileBase = dialog.getNextString();
    ftype = dialog.getNextChoice();
    outputBatchName = dialog.getNextString();

    // Ensure that batch will be able to be named...
    if (outputFileBase.equals("")) {
      IJ.error("Please enter a valid Output base filename");
      return false;
    }
    if (outputBatchName.equals("")) {
      IJ.error("Please enter a valid Output batch experiment name");
      return false;
    }

    return true;
  }

  /** Writes the measurements to a txt file.
   *
   */
  protected boolean saveMeasurements(String outputDir, String batchName) {
    // The results window is found by the title the cycloid plugin reported.
    Frame frame = WindowManager.getFrame(cycloidResultsTableTitle);
    if (frame==null) { return false; }
    TextWindow win = (TextWindow)frame;
    if (win==null) { return false; }
    TextPanel tp = win.getTextPanel();
    if (tp==null) { return false; }

    int num_lines = tp.getLineCount();
    int num_actual_meas = num_lines;
    int num_processed_images = processedImages.size();

    // Needs one table row per saved image: three saved images and three rows pass. A table that
    // still holds rows from an earlier run has more rows than names, so it fails.
    if (num_lines < 1 || num_actual_meas != num_processed_images || num_processed_images < 1) {
      if (IJ.debugMode) IJ.log("num_lines = " + num_lines + " num_actual_meas = " + num_actual_meas + " num_processed_images = " + num_processed_images + "\n");
      IJ.error("Cycloid measurment results table consistency error.  Please close " + cycloidResultsTableTitle + " and run batch again.");
      return false;
    }

    // Get output filename
    String fileName = cycloidResultsTableTitle.replace(' ', '_');  // Trim out any spaces in filename

    String fullFileName = outputDir + fileName + "_" + batchName + ".txt";

    // Create txt print stream
    PrintWriter pw = null;
    try {
      // The file is opened without append, so each call replaces the previous file with the full
      // table as it stands.
      FileOutputStream fos = new FileOutputStream(fullFileName);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      pw = new PrintWriter(bos);
    }
    catch (IOException e) {
      IJ.showMessage(this.getClass().getName(), String.valueOf(e));
      return false;
    }

    String lineSep = System.getProperty("line.separator");
    String columnTitles = tp.getColumnHeadings();
    // The header is the table's column headings with an "fname" column in front, followed by a
    // blank line.
    pw.print("fname" + "\t" + columnTitles + lineSep + lineSep);

    // For each saved image record...
    for (int i = 0; i < num_lines; i++) {
      // Row i is labelled with the i-th output name; the check above guarantees there is one for
      // each line.
      String fname = (String) processedImages.get(i);
      String measurementLine = tp.getLine(i);
      pw.print(fname + "\t" + measurementLine + lineSep);
    }

    // Close the print stream
    pw.close();
    // PrintWriter throws no write errors (a full disk, say); checkError reports them.
    if (pw.checkError()) {
      IJ.showMessage(this.getClass().getName(), "Could not write " + fullFileName);
      return false;
    }
    return true;
  }

  /**
   * Closes the cycloid results window if it exists, and does nothing if no window has that title.
   */
  private void closeMeasurements() {
    Frame frame = WindowManager.getFrame(cycloidResultsTableTitle);
    if (frame==null) return;
    TextWindow win = (TextWindow)frame;
    if (win==null) return;
    win.close();
  }

  /**
   * Loads the calibration picture from a resource next to this class. Only an exception leads to
   * the error message and a null return, which makes run stop.
   */
  protected ImagePlus loadCalibrationImage() {
    URL calibrationImageURL = null;

    try {
      calibrationImageURL = this.getClass().getResource("cycbats2.jpg");
      Image calibrationImage = Toolkit.getDefaultToolkit().getImage(calibrationImageURL);
      ImagePlus imp = new ImagePlus("Cycloid Batch Splash2 (JPEG)", calibrationImage);
      return imp;
    }

    catch (Exception e) {
      IJ.error("Could not open calibration sample image:  " + calibrationImageURL + "\n" + "Check plugin distribution");
      return null;
    }
  }

}
