/*
 * Tests the Grid_Cycloid_Arc plugin on black images shown in windows, checking drawn pixels and
 * rows of the "Cycloid Arc Results Table" window. Some tests answer its dialog through
 * DialogAnswers. Others set its static last-used values and pass "RUN_BATCH", or call setup alone
 * and read the fields it computes. Because those statics outlive a run, the tests reset them
 * before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs Grid Cycloid Arc as ImageJ does, on images shown under a display. */
public class GridCycloidArcTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void captureOutput() {
        systemOut = System.out;
        System.setOut(new PrintStream(out, true));
        // These statics keep their values between runs and tests, so each test starts with no
        // offsets, no border and a height of 10 %.
        Grid_Cycloid_Arc.CycloidArcXOffset = 0;
        Grid_Cycloid_Arc.CycloidArcYOffset = 0;
        Grid_Cycloid_Arc.borderSafetyZonePerc = 0;
        Grid_Cycloid_Arc.cycloidHeightPerc = 10;
    }

    @After
    public void closeImages() {
        System.setOut(systemOut);
        WindowManager.closeAllWindows();
    }

    static ImagePlus show(int width, int height) {
        ImagePlus imp = IJ.createImage("grid", "8-bit black", width, height, 1);
        imp.show();
        return imp;
    }

    static TextPanel results() {
        // The results table is a TextWindow frame found by its title.
        return ((TextWindow)WindowManager.getFrame("Cycloid Arc Results Table")).getTextPanel();
    }

    static String lastRow() {
        TextPanel tp = results();
        // The last line is the row added most recently.
        return tp.getLine(tp.getLineCount() - 1);
    }

    /**
     * Counts nonzero pixels in an inclusive rectangle.
     */
    static int whitePixels(ImageProcessor ip, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (ip.get(x, y) != 0) n++;
        return n;
    }

    /** Sets the last used dialog values, which a "RUN_BATCH" run takes. */
    private static void useValues(int type, int pointsX, int pointsY) {
        Grid_Cycloid_Arc.type = Grid_Cycloid_Arc.types[type];
        // One line more than points: 4 points across 400 pixels give 5 vertical lines and
        // 100-pixel tiles.
        Grid_Cycloid_Arc.linesV = pointsX + 1;
        Grid_Cycloid_Arc.linesH = pointsY + 1;
    }

    private static void runBatchMode(int pointsX, int pointsY, int type) {
        useValues(type, pointsX, pointsY);
        IJ.runPlugIn("Grid_Cycloid_Arc", "RUN_BATCH");
    }

    private static Grid_Cycloid_Arc setUp(ImagePlus imp, int pointsX, int pointsY) {
        useValues(Grid_Cycloid_Arc.CYCLOID_SEQUENCE_A, pointsX, pointsY);
        Grid_Cycloid_Arc plugin = new Grid_Cycloid_Arc();
        // Only setup runs, so the tests can read what it computes without anything being drawn.
        plugin.setup("RUN_BATCH", imp);
        return plugin;
    }

    @Test
    public void modeADrawsGridCrossesAndArcsAndWritesCalibratedRow() throws Exception {
        ImagePlus imp = show(400, 300);
        Calibration cal = imp.getCalibration();
        // Half a millimetre per pixel.
        cal.pixelWidth = cal.pixelHeight = 0.5;
        cal.setUnit("mm");
        DialogAnswers answers = new DialogAnswers().dialog("Grid Cycloid Arc...",
            new String[] {"Cycloid Arcs A"}, new String[] {"4", "3", "0", "0", "0", "10"}, null);
        answers.start();
        IJ.runPlugIn("Grid_Cycloid_Arc", "");
        assertTrue(answers.answeredAll());

        ImageProcessor ip = imp.getProcessor();
        // The tiles are 100 pixels square, so grid lines lie at x = 100 and y = 100.
        assertEquals("grid line", 255, ip.get(100, 50));
        assertEquals("grid line", 255, ip.get(50, 100));
        // The first tile's centre is (50, 50), and the cross reaches at least 5 pixels from it.
        assertEquals("centre cross", 255, ip.get(55, 50));
        assertEquals("centre cross", 255, ip.get(50, 45));
        // Arcs lie on alternating tiles: the first tile holds an arc, the one beside it a cross only.
        assertTrue(whitePixels(ip, 1, 1, 99, 99) > 60);
        assertEquals(21, whitePixels(ip, 101, 1, 199, 99));
        assertEquals("dist px (mm)\tdist py (mm)\tl/p (mm)\ta/p  (mm^2)", results().getColumnHeadings());
        // 100 pixels × 0.5 mm = 50 mm each way, and 50 × 50 = 2500 mm².
        assertEquals("50.0000\t50.0000\t18.1818\t2500.0000", lastRow());
    }

    @Test
    public void modeCRollsArcsAndRecalculatesPointsX() throws Exception {
        ImagePlus imp = show(800, 600);
        DialogAnswers answers = new DialogAnswers().dialog("Grid Cycloid Arc...",
            new String[] {"Cycloid Arcs C (rolling)"}, new String[] {"10", "7", "0", "0", "0", "10"}, null);
        answers.start();
        IJ.runPlugIn("Grid_Cycloid_Arc", "");
        assertTrue(answers.answeredAll());

        // The 10 points X asked for become 6 while the 7 points Y stay, so linesV is 6 + 1.
        assertTrue(out.toString().contains("Using Number of Points X: 6"));
        assertEquals(7, Grid_Cycloid_Arc.linesV);
        // Tiles 135 x 86: row 0 draws in columns 0 and 1, row 1 in columns 2 and 3.
        ImageProcessor ip = imp.getProcessor();
        // Column 2 spans x 270 to 405 and row 1 spans y 86 to 172; each box keeps about 5 pixels
        // away from the lines.
        assertTrue(whitePixels(ip, 5, 5, 130, 80) > 50);
        assertEquals(0, whitePixels(ip, 275, 5, 400, 80));
        assertTrue(whitePixels(ip, 275, 91, 400, 166) > 50);
        // Uncalibrated, so the values are in pixels: 135 × 86 = 11610.
        assertEquals("135.0000\t86.0000\t171.8873\t11610.0000", lastRow());
    }

    @Test
    public void dialogValuesAreMadeEvenAndClamped() {
        ImagePlus imp = show(400, 300);
        Grid_Cycloid_Arc.borderSafetyZonePerc = -5;
        Grid_Cycloid_Arc.cycloidHeightPerc = 0;
        // An odd X count is raised to the next even one, while Y keeps its odd 3.
        setUp(imp, 3, 3);
        assertEquals("3 x 3 points become 4 x 3", 5, Grid_Cycloid_Arc.linesV);
        assertEquals(4, Grid_Cycloid_Arc.linesH);
        assertEquals(0.0, Grid_Cycloid_Arc.borderSafetyZonePerc, 0);
        // Out-of-range percentages are clamped: the border to 0 through 100, the height to 0.1
        // through 100.
        assertEquals(0.1, Grid_Cycloid_Arc.cycloidHeightPerc, 0);

        Grid_Cycloid_Arc.borderSafetyZonePerc = 150;
        Grid_Cycloid_Arc.cycloidHeightPerc = 150;
        // An even X count is kept as given.
        setUp(imp, 4, 3);
        assertEquals(5, Grid_Cycloid_Arc.linesV);
        assertEquals(100.0, Grid_Cycloid_Arc.borderSafetyZonePerc, 0);
        assertEquals(100.0, Grid_Cycloid_Arc.cycloidHeightPerc, 0);
    }

    @Test
    public void gridRectangleComesFromBorderAndOffsets() {
        ImagePlus imp = show(1000, 480);
        Grid_Cycloid_Arc.borderSafetyZonePerc = 5;
        Grid_Cycloid_Arc.CycloidArcXOffset = 80;
        Grid_Cycloid_Arc.CycloidArcYOffset = -30;
        assertEquals(new java.awt.Rectangle(80, 50, 870, 380), setUp(imp, 4, 4).rectGrid);

        imp.getCalibration().pixelWidth = 0.2;
        Grid_Cycloid_Arc.borderSafetyZonePerc = 0;
        Grid_Cycloid_Arc.CycloidArcXOffset = 1.5;
        Grid_Cycloid_Arc.CycloidArcYOffset = 0;
        // 1.5 units at 0.2 per pixel make 7.5 pixels, cut to 7.
        assertEquals("calibrated offset truncated to pixels", 7, setUp(imp, 4, 4).rectGrid.x);
    }

    @Test
    public void arcRegionFollowsTileWidthWhenTheArcIsWider() {
        ImagePlus imp = show(1000, 480);
        Grid_Cycloid_Arc plugin = setUp(imp, 11, 4);
        // The test computes the quarter arc before the region size.
        plugin.calcQuarterCycloidArcWrapper();
        assertTrue(plugin.calcCycloidWidthHeightParameters());
        // Both cases keep width over height at π/2, as 90 ÷ (180/π) and 50π ÷ 100 show; here the
        // width is held at 90, and below the height is held at 100.
        assertEquals(90, plugin.cycloidRegionWidth, 1e-9);
        assertEquals(180 / Math.PI, plugin.cycloidRegionHeight, 1e-9);
        // Equal scale factors keep the arc unstretched.
        assertEquals(plugin.cycloidRenderSFX, plugin.cycloidRenderSFY, 1e-9);

        plugin = setUp(imp, 4, 4);
        plugin.calcQuarterCycloidArcWrapper();
        assertTrue(plugin.calcCycloidWidthHeightParameters());
        assertEquals(50 * Math.PI, plugin.cycloidRegionWidth, 1e-9);
        assertEquals(100, plugin.cycloidRegionHeight, 1e-9);
    }

    @Test
    public void modeBIsRefusedAndDrawsNothing() {
        ImagePlus imp = show(400, 300);
        runBatchMode(4, 3, Grid_Cycloid_Arc.CYCLOID_SEQUENCE_B);
        assertTrue(out.toString().contains("Method not implemented yet."));
        // The whole image stays black.
        assertEquals(0, whitePixels(imp.getProcessor(), 0, 0, 399, 299));
    }

    @Test
    public void secondRunReplacesTheFirstGrid() {
        ImagePlus twice = show(400, 300);
        // The same image is drawn twice with different grids.
        runBatchMode(4, 3, Grid_Cycloid_Arc.CYCLOID_SEQUENCE_A);
        runBatchMode(2, 2, Grid_Cycloid_Arc.CYCLOID_SEQUENCE_A);
        ImagePlus once = show(400, 300);
        runBatchMode(2, 2, Grid_Cycloid_Arc.CYCLOID_SEQUENCE_A);
        // Byte-equal pixels show that the second run left no trace of the 4 x 3 grid.
        assertArrayEquals((byte[])once.getProcessor().getPixels(), (byte[])twice.getProcessor().getPixels());
    }
}
