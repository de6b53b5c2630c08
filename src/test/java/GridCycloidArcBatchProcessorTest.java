/*
 * Tests the batch processor end to end on three black JPEGs, named a, b and skip, in a temporary
 * input folder. Captured System.out lets the tests check the processor's messages. A DialogAnswers
 * thread answers the scale, folder, parameter, file and grid dialogs while the processor runs on
 * the test thread. The tests then inspect the destination folder's images and the tab-separated
 * results file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.FileSaver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the batch processor as ImageJ calls it, answering its dialogs as a user would. */
public class GridCycloidArcBatchProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects everything printed in a test, across all the batch runs in it, for the message
     * checks.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private File input;
    private File output;

    @Before
    public void makeInputImages() throws Exception {
        systemOut = System.out;
        // Autoflush makes each printed line reach out at once.
        System.setOut(new PrintStream(out, true));
        input = tmp.newFolder("in");
        output = tmp.newFolder("out");
        // "skip" matches neither mask used below, so it checks that the mask filters files.
        String[] names = {"a", "b", "skip"};
        for (int i = 0; i < names.length; i++) {
            // Each image is 200 x 100 pixels, all zero.
            ImagePlus imp = IJ.createImage(names[i], "8-bit black", 200, 100, 1);
            new FileSaver(imp).saveAsJpeg(new File(input, names[i] + ".jpg").getPath());
        }
    }

    @After
    public void restoreOutput() {
        System.setOut(systemOut);
        // Clears windows left by a run, so the next test's dialog search and image lookups start
        // empty.
        WindowManager.closeAllWindows();
        // The batch's scale is global; later tests start uncalibrated.
        new ImagePlus().setGlobalCalibration(null);
    }

    /** Queues the answers up to the batch's parameter dialog: scale 2 pixels per mm, folders, parameters. */
    private DialogAnswers answers(String mask, String base, String format) {
        // Set Scale's numbers are distance in pixels, known distance and aspect ratio, giving 0.5
        // mm per pixel. The dialogs must appear in this order, and "run1" reappears in the results
        // file name.
        return new DialogAnswers()
            .dialog("Set Scale", null, new String[] {"2", "1", "1"}, new String[] {"mm"})
            .chooser("Select input folder...", input)
            .chooser("Select destination folder...", output)
            .dialog("Grid Cycloid Arc Batch Processor...", new String[] {format}, null,
                    new String[] {mask, base, "run1"});
    }

    private DialogAnswers withFilesAndGrid(DialogAnswers answers, String gridType) {
        // The file selection and grid dialogs are queued separately, for the runs that get past
        // the parameter dialog.
        return answers.chooser("Select or Deselect input files...", null)
            .dialog("Grid Cycloid Arc...", new String[] {gridType},
                    new String[] {"4", "2", "0", "0", "0", "10"}, null);
    }

    private void runBatch(DialogAnswers answers) throws Exception {
        // The answers start first because run blocks inside each modal dialog until it is
        // answered.
        answers.start();
        new Grid_Cycloid_Arc_Batch_Processor().run("");
        assertTrue("every dialog answered", answers.answeredAll());
    }

    @Test
    public void batchSavesDrawnImagesAndMeasurements() throws Exception {
        // A second input named "a", so two files share one base name.
        new FileSaver(IJ.createImage("a", "8-bit black", 200, 100, 1)).saveAsPng(new File(input, "a.png").getPath());
        runBatch(withFilesAndGrid(answers("^[ab]$", "cyc", "Tiff"), "Cycloid Arcs A"));

        assertFalse(new File(output, "cyc_skip.tif").exists());
        String[] names = {"a", "b"};
        for (int i = 0; i < names.length; i++) {
            ImagePlus saved = IJ.openImage(new File(output, "cyc_" + names[i] + ".tif").getPath());
            // With 50-pixel tiles, x = 50 lies on the first vertical grid line.
            assertEquals("grid line in " + names[i], 255, saved.getProcessor().get(50, 25));
        }
        List lines = Files.readAllLines(new File(output, "Cycloid_Arc_Results_Table_run1.txt").toPath());
        // The file holds the header, a blank line, then one row per image.
        assertEquals(5, lines.size());
        assertEquals("fname\tdist px (mm)\tdist py (mm)\tl/p (mm)\ta/p  (mm^2)", lines.get(0));
        assertEquals("", lines.get(1));
        Object[] rows = lines.subList(2, 5).toArray();
        // The rows are sorted because the test does not rely on the processing order.
        Arrays.sort(rows);
        // 4 by 2 points on 200 x 100 pixels give 50-pixel tiles both ways; at 0.5 mm per pixel
        // that is 25 mm, and 25 × 25 = 625 mm².
        String row = "\t25.0000\t25.0000\t9.0909\t625.0000";
        assertEquals("cyc_a" + row, rows[0]);
        // Of a.jpg and a.png, the one saved second keeps its extension and overwrites nothing.
        assertTrue(rows[1].equals("cyc_a_jpg" + row) || rows[1].equals("cyc_a_png" + row));
        assertEquals("cyc_b" + row, rows[2]);
        // Three TIFFs plus the results file.
        assertEquals(4, output.list().length);
    }

    @Test
    public void batchRefusesBadParametersAndSavesJpeg() throws Exception {
        // Each of the next three runs ends after the parameter dialog, so only the first four
        // dialogs are queued.
        runBatch(answers("^[ab]$", "", "Tiff"));
        assertTrue(out.toString().contains("Please enter a valid Output base filename"));

        // "[" is an unclosed character class, which Java's regex compiler rejects.
        runBatch(answers("[", "cyc", "Tiff"));
        assertTrue(out.toString().contains("Invalid input file mask ["));

        runBatch(answers("^zzz$", "cyc", "Tiff"));
        assertTrue(out.toString().contains("No matching input files in"));
        // out keeps earlier messages, so each check looks for text that belongs to its own run.
        assertEquals(0, output.list().length);

        // Mode B writes no row, so the image saved without its measurements is deleted again.
        runBatch(withFilesAndGrid(answers("^a$", "cyc", "Tiff"), "Cycloid Arcs B (staggered)"));
        assertTrue(out.toString().contains("Could not save image #1"));
        assertEquals(0, output.list().length);

        // A measurements file that cannot be written (here, as on a full disk) fails the image too.
        File results = new File(output, "Cycloid_Arc_Results_Table_run1.txt");
        // Writes to /dev/full fail with no space left, so the test needs a system that provides it
        // and allows symbolic links.
        Files.createSymbolicLink(results.toPath(), new File("/dev/full").toPath());
        runBatch(withFilesAndGrid(answers("^a$", "cyc", "Tiff"), "Cycloid Arcs A"));
        assertTrue(out.toString().contains("Could not write " + results.getPath()));
        // The one remaining entry is the link itself.
        assertEquals(1, output.list().length);
        // Removing the link lets the last run write a real results file.
        results.delete();

        runBatch(withFilesAndGrid(answers("^a$", "cyc", "Jpeg"), "Cycloid Arcs A"));
        assertTrue(new File(output, "cyc_a.jpg").exists());
        assertTrue(new File(output, "Cycloid_Arc_Results_Table_run1.txt").exists());
    }
}
