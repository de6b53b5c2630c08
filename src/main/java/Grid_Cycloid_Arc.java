/*
 * Draws a grid of cycloid arcs onto an ImageJ image and adds per-point spacing, length and area
 * values to a results window. setup runs showDialog, which reads the settings, turns point counts
 * into line counts, computes the grid rectangle and the integer tile size, and then handleDOUndo
 * restores or snapshots the image. run then builds four normalized arc pieces
 * (calcQuarterCycloidArcWrapper), fits them to a tile (calcCycloidWidthHeightParameters), draws
 * them through CycloidGraphics and finally measures. Each step reads CycloidArc statics or
 * instance fields set by the step before, so this call order must be kept. Most dialog values live
 * in static fields and become the defaults for the next run. Type A draws grid lines, crosses and
 * arcs on alternate tiles, and type B is refused in the dialog. Type C refits the tile width to
 * the arc's aspect ratio and draws staggered pairs of joined arcs.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.Toolbar;
import ij.measure.Calibration;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Grid_Cycloid_Arc implements PlugInFilter {
    
    /**
     * Choice labels for the dialog. Each label's index matches a CYCLOID_SEQUENCE_* constant, and
     * showDialog relies on that to map the chosen label back to a type.
     */
    protected static String[] types = {
        "Cycloid Arcs A",
        "Cycloid Arcs B (staggered)",
        "Cycloid Arcs C (rolling)",
    };
    /**
     * Last chosen label, kept static so the dialog preselects it on the next run.
     */
    protected static String type = types[0];
    /**
     * Type codes, used both as indexes into types and as the values of cycloidSequenceType.
     */
    protected static int  CYCLOID_SEQUENCE_A = 0;
    protected static int  CYCLOID_SEQUENCE_B = 1;
    protected static int  CYCLOID_SEQUENCE_C = 2;
    /**
     * Set by showDialog. It stays 0, type A, when no image was given and the dialog was skipped.
     */
    protected int cycloidSequenceType;
    
    /**
     * Tile size in whole pixels, stored as a double, with one tile per grid point. showDialog
     * keeps it at least 1.
     */
    protected double tileWidth = 0;
    protected double tileHeight = 0;
    
    /**
     * Top-left corner of the grid in pixels. It first holds the offsets converted from calibrated
     * units and is then replaced by the corner of rectGrid.
     */
    protected int xstart;
    protected int ystart;
    /**
     * Hold the number of grid lines, which is the number of points plus one. The dialog shows and
     * reads them as points, so the default 11 appears as 10 and 8 as 7.
     */
    protected static int linesV = 11;
    protected static int linesH = 8;
    /**
     * showDialog raises this minimum for zoomed-out windows, but CycloidGraphics.setLineWidth
     * draws with width 1 in every case.
     */
    protected int lineWidth = 1;
    
    /**
     * Calibrated size of one pixel. For an uncalibrated image these are 1 and "pixel", so the
     * measurements then come out in pixels.
     */
    protected double pixelWidth = 1;
    protected double pixelHeight = 1;
    protected String unit = "pixel";
    
    /**
     * Offsets in calibrated units, kept static as dialog defaults.
     */
    protected static double CycloidArcXOffset = 0.0;
    protected static double CycloidArcYOffset = 0.0;
    /**
     * Tolerance below which pixel sizes, tile widths, heights and ratios count as zero.
     */
    protected static double EPS = 0.000001;
    /**
     * Percent of the image width taken as a margin on each side. calcGridRect applies it to both
     * axes.
     */
    protected static double borderSafetyZonePerc = 0.0;
    /**
     * Wanted arc height as a percent of the image width. It is clamped to 0.1..100, and type C
     * forces it to 100.
     */
    protected static double cycloidHeightPerc = 10.0;
    /**
     * Canvas zoom, or 1.0 when the image has no window.
     */
    protected double magnification;
    protected int impWidth;
    protected int impHeight;
    protected ImagePlus imp;
    protected Rectangle rectGrid;
    /**
     * Maps an image ID, formatted as a whole number, to the processor whose snapshot is restored
     * on a later run. It is static so it outlives each run.
     */
    protected static Hashtable imageIDLUT = new Hashtable();

    //============= Begin measurement related decls. ====================
    protected static TextPanel cycloidResultsTable = null;
    /**
     * Calibrated distance between neighbouring points along each axis, equal to the tile size
     * times the pixel size.
     */
    protected double distBetweenPointsX;
    protected double distBetweenPointsY;
    
    /**
     * Calibrated curve length reported per point, set to twice the arc height after the halving
     * done for types A and B.
     */
    protected double lengthPerPoint;
    /**
     * Area per point computed from the arc's own width and height, filled and shown only in debug
     * mode.
     */
    protected double areaPerPointChecker;
    
    /**
     * Calibrated area of one tile, which is the area each point stands for.
     */
    protected double areaPerPoint;
    
    // Width of looped cycloid arc (uncalibrated)
    protected double cycloidWidth = 0.0;
    
    // Height of looped cycloid arc (uncalibrated)
    protected double cycloidHeight = 0.0;
    
    // Width of rendering region where cycloid arc is laid
    // within a tile.
    protected double cycloidRegionWidth = 0.0;
    
    // Height of rendering region where cycloid arc is laid
    // within a tile.
    protected double cycloidRegionHeight = 0.0;
    
    // X-axis scale factor for cycloid rendering.
    protected double cycloidRenderSFX;
    
    // Y-axis scale factor for cycloid rendering.
    protected double cycloidRenderSFY;
    //============= End measurement related decls. =======================

    protected static boolean batchMode = false;
    
    /**
     * Returns DONE when the dialog is cancelled or type B is chosen, so run never starts without
     * prepared geometry. Otherwise the undo state is handled before IJ.setupDialog decides how run
     * is called for stacks.
     */
    public int setup (String arg, ImagePlus imp) {
        IJ.debugMode = false;
        batchMode = false;
        // Only the exact argument RUN_BATCH turns on batch mode. In batch mode the dialog is built
        // but never shown.
        if (arg.equals("RUN_BATCH")) {
            batchMode = true;
        }
        // With a null image, showDialog returns true at once and no settings are read.
        if (imp!=null)
            this.imp = imp;
        if (!showDialog(imp)) {
            return DONE;
        }
        // Runs only after the dialog succeeds, so a cancelled dialog leaves both the image and the
        // undo table untouched.
        handleDOUndo();
        IJ.register(Grid_Cycloid_Arc.class);
        return IJ.setupDialog(imp, DOES_ALL);
    }

    /**
     * The arc builder sets the CycloidArc statics that the sizing step reads. The sizing step in
     * turn sets the region and scale factors used by drawing and measuring. A false result from
     * sizing skips both drawing and measuring.
     */
    public void run (ImageProcessor ip) {
        calcQuarterCycloidArcWrapper();
        if (!calcCycloidWidthHeightParameters()) {
            return;
        }
        CycloidGraphics rg = new CycloidGraphics(ip);
        rg.drawGrid();
        calcMeasurementsWrapper();
        
    }
    
    /**
     * Reads and clamps the settings, converts point counts to line counts and offsets to pixels,
     * then computes rectGrid and the integer tile size. Returns false on cancel or when type B is
     * chosen.
     */
    protected boolean showDialog (ImagePlus imp) {
        if (imp==null)
            return true;
        int width  = imp.getWidth();
        int height = imp.getHeight();
        impWidth  = width;
        impHeight = height;
        
        Calibration cal = imp.getCalibration();
        
        int digits;
        // A calibrated image shows offsets with two decimals in its unit. An uncalibrated one uses
        // whole pixels.
        if (cal.scaled()) {
            pixelWidth  = cal.pixelWidth;
            pixelHeight = cal.pixelHeight;
            unit = cal.getUnit();
            digits = 2;
        } else {
            pixelWidth = 1;
            pixelHeight = 1;
            unit = "pixel";
            digits = 0;
        }
        
        ImageWindow win = imp.getWindow();
        magnification = win!=null?win.getCanvas().getMagnification():1.0;
        // Example: at 25 percent zoom, min is 4, so lineWidth is raised to 4. At 100 percent or
        // more, min is 1 or 0.
        int min = (int)(1.0/magnification);
        if (lineWidth<min)
            lineWidth = min;

        GenericDialog gd = new GenericDialog("Grid Cycloid Arc...");
        gd.addChoice("Grid Type:", types, type);
        gd.addNumericField("Number of Points X:", linesV-1, 0);
        gd.addNumericField("Number of Points Y:", linesH-1, 0);
        gd.addNumericField("X Offset (" + unit + "):", CycloidArcXOffset, digits);
        gd.addNumericField("Y Offset (" + unit + "):", CycloidArcYOffset, digits);
        gd.addNumericField("Border Safety Zone (percent of image width):", borderSafetyZonePerc, 1);
        gd.addNumericField("Cycloid Height (percent of image width):", cycloidHeightPerc, 1);

        // In batch mode the dialog is never shown, but the values are still read back through the
        // getNext* calls below.
        if (!batchMode) {
            gd.showDialog();
            if (gd.wasCanceled()) return false;
        }
        
        // Values must be read back in the same order the fields were added above.
        type = gd.getNextChoice();
        if (type.equals(types[CYCLOID_SEQUENCE_A])) {
            cycloidSequenceType = CYCLOID_SEQUENCE_A;
        } else if (type.equals(types[CYCLOID_SEQUENCE_B])) {
            cycloidSequenceType = CYCLOID_SEQUENCE_B;
            // Type B is rejected here, so no later code runs with CYCLOID_SEQUENCE_B, even though
            // the drawing and measuring code checks for it.
            IJ.error("Method not implemented yet.");
            return false;
        } else if (type.equals(types[CYCLOID_SEQUENCE_C])) {
            cycloidSequenceType = CYCLOID_SEQUENCE_C;
        }
        // From here until the increment below, linesV and linesH hold point counts.
        linesV = (int)gd.getNextNumber();
        linesH = (int)gd.getNextNumber();
        // For types A and B, an odd total number of points is made even by adding a column.
        // Example: 5 by 7 points gives 35, so X becomes 6 and is logged. This check runs before
        // the clamp to 1.
        if (((linesH * linesV) % 2) != 0) {
            if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
                linesV++;
                IJ.log("Using Number of Points X: " + linesV + "\n");
            }
        }
        if (linesV<1) {
            linesV = 1; //minimum valid grid values
        }
        if (linesH<1) {
            linesH = 1;
        }
        // n points along an axis sit in n tiles bounded by n+1 lines. All the tile arithmetic
        // below therefore divides by linesV-1 and linesH-1.
        linesV++; //convert lines to points
        linesH++;

        CycloidArcXOffset   = gd.getNextNumber();
        CycloidArcYOffset   = gd.getNextNumber();
        xstart = 0;
        // A pixel size below EPS would make the division blow up, so the offset falls back to 0.
        if (pixelWidth < EPS) {
            IJ.log("Using X Offset = 0.0\n");
            xstart = 0;
        } else {
            xstart = (int)(CycloidArcXOffset/pixelWidth);
        }
        ystart = 0;
        if (pixelHeight < EPS) {
            IJ.log("Using Y Offset = 0.0\n");
            ystart = 0;
        } else {
            ystart = (int)(CycloidArcYOffset/pixelHeight);
        }

        borderSafetyZonePerc = gd.getNextNumber();
        // Clamped to the range 0..100 percent.
        if (borderSafetyZonePerc < 0.0) {
            borderSafetyZonePerc = 0.0;
        } else if (borderSafetyZonePerc > 100) {
            borderSafetyZonePerc = 100.0;
        }
        cycloidHeightPerc = gd.getNextNumber();
        // Clamped to the range 0.1..100 percent, and the value used is logged.
        if (cycloidHeightPerc < 0.1) {
            cycloidHeightPerc = 0.1;
            IJ.log("Using Cycloid Height (percent) = 0.1\n");
        } else if (cycloidHeightPerc > 100.0) {
            cycloidHeightPerc = 100.0;
            IJ.log("Using Cycloid Height (percent) = 100.\n");
        }
        
        // calcGridRect uses the pixel offsets just computed as the requested corner.
        rectGrid = calcGridRect();
        
        xstart = rectGrid.x;
        ystart = rectGrid.y;
        int gridWidth = rectGrid.width;
        int gridHeight = rectGrid.height;
        // Example: a 900 by 600 grid with 6 points X and 4 points Y gives tiles of 150 by 150,
        // before any type C refit.
        double tempTileWidth = (double)gridWidth/(linesV-1);
        double tempTileHeight = (double)gridHeight/(linesH-1);

        // For type C the tile width becomes the tile height times xTotalNorm/yTotalNorm. Both
        // pairs of values these statics can hold, pi by 2 or about 3.456 by 2.2, give pi/2. The
        // column count is then rounded to fit the grid width. Example: a 900 wide grid with 150
        // high tiles gives a width of 235.6, and 900/235.6 = 3.82 rounds to 4 intervals, so linesV
        // becomes 5 and 4 points X are logged.
        if (cycloidSequenceType == CYCLOID_SEQUENCE_C) {
            double xTotal = CycloidArc.xTotalNorm;
            double yTotal = CycloidArc.yTotalNorm;
            double AR     = xTotal/yTotal;
            tempTileWidth = AR * tempTileHeight;
            if (tempTileWidth < EPS) {
                // Using minimum valid tile width.
                tempTileWidth = EPS;
                IJ.log("Using tile width = " + tempTileWidth + "\n");
            }
            // Number of intervals.
            double dRecalcIntervals = gridWidth/tempTileWidth;
            // Recalculated Number of points in X.
            int recalcIntervalsX = (int)Math.floor(dRecalcIntervals + 0.5);
            int recalcLinesV = recalcIntervalsX + 1;
            // Keeps at least one column of tiles.
            if (recalcLinesV < 2) {
                recalcLinesV = 2;
            }
            if (recalcLinesV != linesV) {
                IJ.log("Using Number of Points X: " + (recalcLinesV - 1) + "\n");
                linesV = recalcLinesV;
            }
            // At 100 percent, only the tile height limits the arc height in
            // calcCycloidWidthHeightParameters.
            cycloidHeightPerc = 100.0;
            IJ.log("Using Cycloid Height (percent) = 100.\n");
        }
        
        // Types A and B truncate the tile size, while type C rounds it to the nearest pixel.
        // Either way it ends up at least 1.
        if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
            tileWidth  = (int)tempTileWidth;
            tileHeight = (int)tempTileHeight;
        } else {
            tileWidth  = (int)Math.floor(tempTileWidth + 0.5);
            tileHeight = (int)Math.floor(tempTileHeight + 0.5);
        }
        if (tileWidth < 1) {
            tileWidth = 1;
        }
        if (tileHeight < 1) {
            tileHeight = 1;
        }
        
        return true;
    }

    /**
     * The four arc pieces built by calcQuarterCycloidArcWrapper. For types A and B the list is
     * reordered at the end, so a position no longer matches the CYCLING_* constant the piece was
     * built under.
     */
    protected ArrayList cycloidArcCyclings;
    protected static int CYCLOID_ARC_NUM_CYCLINGS = 4;
    protected static int CYCLING_A = 0;
    protected static int CYCLING_B = 1;
    protected static int CYCLING_C = 2;
    protected static int CYCLING_D = 3;
    
    /**
     * Samples four pieces of a unit-radius cycloid, each spanning an angle of pi, and adds short
     * arm dashes at their ends. It also stores the shared sizes in CycloidArc statics. It must run
     * before calcCycloidWidthHeightParameters, which reads xCycloid, yCycloid, xTotalNorm and
     * yTotalNorm.
     */
    protected void calcQuarterCycloidArcWrapper() {
        cycloidArcCyclings = new ArrayList();
        // At angle pi the arc reaches (pi, 2), its full width and height.
        double[] xy = CycloidArc.calcQuarterCycloidArcRolling(Math.PI);
        double xTotalNorm = xy[0];
        double yTotalNorm = xy[1];

        CycloidArc.xCycloid = xTotalNorm;
        CycloidArc.yCycloid = yTotalNorm;
        // Arms keep the aspect ratio of the cycloid arc.
        double yArm = yTotalNorm * 0.1;
        // Example: yArm = 0.2, so xArm = pi/2 * 0.2, which is about 0.314.
        double xArm = xTotalNorm / yTotalNorm * yArm;
        CycloidArc.xArm = xArm;
        CycloidArc.yArm = yArm;
        // Types A and B reserve room for the arms, so the totals become about 3.456 by 2.2. Type C
        // keeps pi by 2.
        if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
            xy[0] += xArm;
            xy[1] += yArm;
            xTotalNorm = xy[0];
            yTotalNorm = xy[1];
        }
        CycloidArc.xTotalNorm = xTotalNorm;
        CycloidArc.yTotalNorm = yTotalNorm;

        double cycloidArcSAngle = 0.0;
        // Piece i samples angles from i*pi to (i+1)*pi. Together, pieces 0..3 trace two full
        // arches, and calcQuarterCycloidArcRolling flips the second arch below the axis.
        for(int i = 0; i < CYCLOID_ARC_NUM_CYCLINGS; i++) {
            CycloidArc ca = new CycloidArc();
            ca.numSampPts = 64;
            int numSampPts = ca.numSampPts;
            ca.xCoords = new double[numSampPts];
            ca.yCoords = new double[numSampPts];
            double startAngle = 0.0 + cycloidArcSAngle;
            // 64 samples give 63 steps of pi/63 each, which become 63 line segments when drawn.
            double dAngle = ((Math.PI + cycloidArcSAngle) - startAngle)/(numSampPts - 1);
            double angle = startAngle;
            for(int j = 0; j < numSampPts; j++) {
                double [] xy1 = CycloidArc.calcQuarterCycloidArcRolling(angle);
                ca.xCoords[j] = xy1[0];
                ca.yCoords[j] = xy1[1];
                angle += dAngle;
            }
            ca.dashes = new Point2D[CycloidArc.NUM_DASHES];
            // Pieces A and C get a horizontal dash centred on their start and a vertical dash
            // centred on their end, and B and D get the reverse. Each dash is a point pair, 0-1 or
            // 2-3, spanning twice the arm length.
            if ((i == CYCLING_A) || (i == CYCLING_C)) {
                double x = ca.xCoords[0] - xArm;
                double y = ca.yCoords[0];
                ca.dashes[0] = new Point2D.Double(x,y);
                
                x = ca.xCoords[0] + xArm;
                ca.dashes[1] = new Point2D.Double(x,y);
                
                x = ca.xCoords[numSampPts - 1];
                y = ca.yCoords[numSampPts - 1] + yArm;
                ca.dashes[2] = new Point2D.Double(x,y);
                
                y = ca.yCoords[numSampPts - 1] - yArm;
                ca.dashes[3] = new Point2D.Double(x,y);
            } else
            if ((i == CYCLING_B) || (i == CYCLING_D)) {
                double x = ca.xCoords[0];
                double y = ca.yCoords[0] + yArm;
                ca.dashes[0] = new Point2D.Double(x,y);
                
                y = ca.yCoords[0] - yArm;
                ca.dashes[1] = new Point2D.Double(x,y);
                
                x = ca.xCoords[numSampPts - 1] - xArm;
                y = ca.yCoords[numSampPts - 1];
                ca.dashes[2] = new Point2D.Double(x,y);
                
                x = ca.xCoords[numSampPts - 1] + xArm;
                ca.dashes[3] = new Point2D.Double(x,y);
            }
            cycloidArcCyclings.add(ca);
            cycloidArcSAngle = cycloidArcSAngle + Math.PI;
        }//for
 
        // This second pass moves every piece so that it starts at x = 0, plus xArm for A and C in
        // types A and B, and negates y. Negative y then points up in the image when drawn from a
        // tile's bottom edge.
        for(int i = 0; i < CYCLOID_ARC_NUM_CYCLINGS; i++) {
            CycloidArc ca = (CycloidArc)cycloidArcCyclings.get(i);
            for(int j = 0; j < ca.numSampPts; j++) {
                if (i == CYCLING_A) {
                    // Reflection about the x axis.
                    double x = ca.xCoords[j];
                    double y = ca.yCoords[j];
                    if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
                        x += xArm;
                    }
                    y = -y;
                    ca.xCoords[j] = x;
                    ca.yCoords[j] = y;
                } else
                if (i == CYCLING_B) {
                    double x = ca.xCoords[j];
                    double y = ca.yCoords[j];
                    x -= Math.PI;
                    y = -y;
                    ca.xCoords[j] = x;
                    ca.yCoords[j] = y;
                } else
                if (i == CYCLING_C) {
                    double x = ca.xCoords[j];
                    double y = ca.yCoords[j];
                    x -= 2 * Math.PI;
                    if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
                        x += xArm;
                    }
                    // Pieces C and D lie below the axis after rolling. Negating y and subtracting
                    // yTotalNorm brings them into the same band as A and B. Example for type C:
                    // piece C runs from y = -2 at its start to 0 at its end.
                    y = -y - yTotalNorm;
                    
                    ca.xCoords[j] = x;
                    ca.yCoords[j] = y;
                } else
                if (i == CYCLING_D){
                    double x = ca.xCoords[j];
                    double y = ca.yCoords[j];
                    x -= 3 * Math.PI;
                    y = -y - yTotalNorm;
                    ca.xCoords[j] = x;
                    ca.yCoords[j] = y;
                }
            }
            
            // Dash points get the same move as their piece, so they stay attached to its ends.
            int numDashes = CycloidArc.NUM_DASHES;
            for(int j = 0; j < numDashes; j++) {
                double x = ca.dashes[j].getX();
                double y = ca.dashes[j].getY();
                if (i == CYCLING_A) {
                    // Reflection about the x axis.
                    if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
                        x += xArm;
                    }
                    y = -y;
                } else
                if (i == CYCLING_B) {
                    x -= Math.PI;
                    y = -y;
                } else
                if (i == CYCLING_C) {
                    x -= 2 * Math.PI;
                    if (cycloidSequenceType != CYCLOID_SEQUENCE_C) {
                        x += xArm;
                    }
                    y = -y - yTotalNorm;
                } else
                if (i == CYCLING_D){
                    x -= 3.0 * Math.PI;
                    y = -y - yTotalNorm;
                }
                ca.dashes[j].setLocation(x,y); 
            }
        }
        
        // For types A and B the order becomes A, D, B, C, and the type A drawing walks this list
        // cyclically.
        if ((cycloidSequenceType == CYCLOID_SEQUENCE_A) ||
            (cycloidSequenceType == CYCLOID_SEQUENCE_B)) {
            CycloidArc ca2 = (CycloidArc)cycloidArcCyclings.get(CYCLING_B);
            CycloidArc ca3 = (CycloidArc)cycloidArcCyclings.get(CYCLING_C);
            CycloidArc ca4 = (CycloidArc)cycloidArcCyclings.get(CYCLING_D);
            cycloidArcCyclings.set(CYCLING_B, ca4);
            cycloidArcCyclings.set(CYCLING_C, ca2);
            cycloidArcCyclings.set(CYCLING_D, ca3);
        }
   
    }//calcQuarterCycloidArcWrapper
    
    /**
     * Takes the wanted height, derives the matching width from the pi/2 ratio of xCycloid to
     * yCycloid, and shrinks both when that width exceeds the tile. Returns false, so nothing is
     * drawn, when the height or a ratio falls below EPS.
     */
    protected boolean calcCycloidWidthHeightParameters() {
        
        // Parameter of interest.
        double cycloidHeightDesired = cycloidHeightPerc/100.0 * impWidth;
        
        // Can't make it higher than the tile height.
        double cycloidHeight1 = Math.min(tileHeight, cycloidHeightDesired);
        
        if (cycloidHeight1 < EPS) {
            IJ.log("Invalid desired cycloid height= " + cycloidHeight1 + ".\n" +
                    "Please enter different grid configuration parameters." );
            return false;
        }
        
        double cycloidTileAR = tileWidth/cycloidHeight1;
        if (cycloidTileAR < EPS) {
            IJ.error("Invalid tile aspect ratio = " + cycloidTileAR + ".\n" +
                    "Please enter different grid configuration parameters." );
            return false;
        }
        
        double cycloidAR   = CycloidArc.xCycloid/ CycloidArc.yCycloid;
        // sf works out to the arc ratio times the height over the tile width, so cycloidWidth
        // below equals pi/2 times the height.
        double sf = cycloidAR/cycloidTileAR;
        double cycloidWidth = tileWidth * sf;
        double cycloidHeight = cycloidHeight1;
        // Example: a 100 by 80 tile on a 1000 wide image at 10 percent wants 100, which is capped
        // to 80. The width would be 125.7, which is too wide, so the region becomes 100 by
        // 80/1.2566 = 63.66.
        if (cycloidWidth <= tileWidth) {
            // Easy case.
            this.cycloidRegionWidth  = cycloidWidth;
            this.cycloidRegionHeight = cycloidHeight;
        } else {
            // Cycloid arc might be too wide, try to keep the same aspect
            // - decrease the height of the region.
            if (sf < EPS) {
                IJ.error("Invalid tile aspect ratio = " + cycloidTileAR + ".\n" +
                        "Please enter different grid configuration parameters." );
                return false;
            }
            cycloidWidth = tileWidth;
            cycloidHeight = cycloidHeight/sf;
            
            // Update.
            this.cycloidRegionWidth  = cycloidWidth;
            this.cycloidRegionHeight = cycloidHeight;
            
        }
        // The factors map the normalized totals onto the region, with the arms included for types
        // A and B. Continuing the type A example with totals of 3.456 by 2.2, both factors are
        // about 28.94.
        this.cycloidRenderSFX = this.cycloidRegionWidth/CycloidArc.xTotalNorm;
        this.cycloidRenderSFY = this.cycloidRegionHeight/CycloidArc.yTotalNorm;
        
        // Uncalibrated pixel values.
        this.cycloidWidth = CycloidArc.xCycloid * cycloidRenderSFX;
        // These sizes exclude the arms. In the example they are about 90.9 by 57.9 pixels.
        this.cycloidHeight = CycloidArc.yCycloid * cycloidRenderSFY;
        
        if (IJ.debugMode) {
            IJ.log("BEG calcCycloidWidthAndHeight\n");
            IJ.log("cycloidWidth  = " + this.cycloidWidth + " pixels\n");
            IJ.log("cycloidHeight = " + this.cycloidHeight + " pixels\n");
            IJ.log("END calcCycloidWidthAndHeight\n\n");
        }
        return true;
    }
    
    
    /**
     * Converts the tile and arc sizes to calibrated units and appends one row to the results
     * window.
     */
    protected void calcMeasurementsWrapper() {
        this.distBetweenPointsX = this.tileWidth * this.pixelWidth;
        this.distBetweenPointsY = this.tileHeight * this.pixelHeight;
        this.areaPerPoint = this.distBetweenPointsX * this.distBetweenPointsY;

        double w1 = this.cycloidWidth * this.pixelWidth;
        double h1 = this.cycloidHeight   * this.pixelHeight;
        
        // For types A and B the width and height are halved, so lengthPerPoint then equals the
        // full arc height. Type C reports twice its arc height.
        if ((cycloidSequenceType == CYCLOID_SEQUENCE_A) ||
            (cycloidSequenceType == CYCLOID_SEQUENCE_B)) {
            w1 = w1/2.0;
            h1 = h1/2.0;
        }
        
        
        this.lengthPerPoint     = 2.0 * h1;
        
        boolean valid = false;
        // In debug mode, w1 equals a1 exactly when the drawn arc's width over height is pi/2,
        // because a1 works out to pi times the unhalved height over 4, or over 2 for type C. The
        // two are compared as 8-decimal strings. Outside debug mode, only a non-zero length is
        // required.
        if (IJ.debugMode) {
            this.areaPerPointChecker = (w1) * (h1);
            double a1 = Math.PI * (h1/2.0) * (this.pixelWidth/this.pixelHeight); 
            // Perform a check. 
            String s1 = IJ.d2s(w1, 8);
            String s2 = IJ.d2s(a1, 8);
            
            if (s1.equals(s2) && (this.lengthPerPoint != 0.0) && (this.areaPerPointChecker != 0.0))
            {
                valid = true;
            } 
        } else {
            if (this.lengthPerPoint != 0.0) {
                valid = true;
            }
        }
        // An invalid result still writes a row, with dashes in place of the length columns.
        displayMeasurements(valid);
    }//calcMeasurementsWrapper

    /**
     * Reuses the results panel when both the window with this title and the static panel reference
     * exist. Otherwise it opens a new 480 by 240 text window with headings, adding the checker
     * column only in debug mode.
     */
    protected void displayMeasurements(boolean validData) {
        boolean debug = IJ.debugMode;
        String resultsTableColumn1LabelUnitsX = "dist px " + "(" + this.unit + ")";
        String resultsTableColumn2LabelUnitsY = "dist py " + "(" + this.unit + ")";
        String resultsTableColumn3LabelUnitsLP = "l/p " + "(" + this.unit + ")";
        String resultsTableColumn4LabelUnitsAP = "a/p " + " (" + this.unit + "^2)";
        String resultsTableColumn5LabelUnitsAPChecker = "a/p checker " + "(" + this.unit + "^2)";
        
        String resultsTitle = this.getCycloidResultsTableTitle();

        if ((WindowManager.getFrame(resultsTitle) == null) || (this.cycloidResultsTable == null)) {
            String headings    = resultsTableColumn1LabelUnitsX + "\t" + resultsTableColumn2LabelUnitsY +
                            "\t" + resultsTableColumn3LabelUnitsLP + "\t" + resultsTableColumn4LabelUnitsAP;
            if (debug) headings += "\t" + resultsTableColumn5LabelUnitsAPChecker;
            this.cycloidResultsTable = new TextWindow(resultsTitle, headings,
                                                                           "", 480, 240).getTextPanel();
        }
        
        if (validData) {
            String line = IJ.d2s(this.distBetweenPointsX, 4) + "\t" + IJ.d2s(this.distBetweenPointsY, 4) + 
                "\t" + IJ.d2s(this.lengthPerPoint, 4) + "\t" + IJ.d2s(this.areaPerPoint, 4);
                if (debug) line += "\t" + IJ.d2s(this.areaPerPointChecker, 4);
                this.cycloidResultsTable.appendLine(line);
        } else {
            String line = IJ.d2s(this.distBetweenPointsX, 4) + "\t" + IJ.d2s(this.distBetweenPointsY, 4)
            + "\t" + "------" + "\t" + IJ.d2s(this.areaPerPoint, 4);
            if (debug) line += "\t" + "------";
            this.cycloidResultsTable.appendLine(line);
        }
        // Brings the results window to the front after each row.
        IJ.selectWindow(resultsTitle);
    }
    
    /**
     * The border, derived from the image width, applies to both axes. An offset larger than the
     * border moves the start and shrinks the size. Example: a 1000 by 800 image with a 5 percent
     * border and xstart 20 gives x = 50 and width 900. With xstart 120 it gives x = 120 and width
     * 830.
     */
    protected Rectangle calcGridRect() {
        int border = (int)(this.borderSafetyZonePerc/100.0 * this.impWidth);
        int xs = Math.max(border, this.xstart);
        int ys = Math.max(border, this.ystart);
        // Because of Math.abs, a negative offset shrinks the size while the start stays at the
        // border. Example: xstart -80 gives x = 50 and width 1000 - 80 - 50 = 870.
        int w1 = this.impWidth - Math.max(border, Math.abs(this.xstart)) - border;
        int h1 = this.impHeight - Math.max(border, Math.abs(this.ystart)) - border;

        return new Rectangle(xs, ys, w1, h1);
    }
    
    /**
     * displayMeasurements also uses this title to find a window that is already open.
     */
    public String getCycloidResultsTableTitle() {
        return this.cycloidResultsTableTitle;
    }
    protected String cycloidResultsTableTitle =  "Cycloid Arc Results Table";
    
    /**
     * Draws onto the given processor using the outer instance's grid, tile and scale fields. Each
     * drawing call does nothing when the processor is null.
     */
    protected class CycloidGraphics {

        protected Color gridColor   = Color.red;
        protected int lineWidth = 1;
        protected ImageProcessor ip = null;

        CycloidGraphics(ImageProcessor ip) {
            this.ip = ip;
        }

        /**
         * Uses the toolbar foreground colour. In debug mode, drawCycloidArcs later switches the
         * arcs to yellow.
         */
        protected void drawGrid() {
            setLineWidth(Grid_Cycloid_Arc.this.lineWidth);
            setColor(Toolbar.getForegroundColor());
            drawCycloidArcs();
            
        }

        /**
         * Whatever width is passed, the processor is set to width 1.
         */
        protected void setLineWidth(int lineWidth) {
            if (ip==null) return;
            this.lineWidth = lineWidth;
            if (this.lineWidth!=1) 
                this.lineWidth = 1;
            ip.setLineWidth(this.lineWidth);
        }

        protected void setColor(Color c) {
            if (ip==null)
                return;
            gridColor = c;
            ip.setColor(gridColor);
        }

        /**
         * Draws an L mark at each tile centre, with one arm to the right and one up. The arm
         * length is the smaller of an eighth of the tile size and a quarter of the wanted arc
         * height. Example: with 150 by 150 tiles and 10 percent of a 1000 wide image, min(18.75,
         * 25) truncates to 18 pixels.
         */
        protected void drawCrossesCentered() {
            double desiredHeight = cycloidHeightPerc/100.0 * impWidth * 0.25;
            int armLength = Math.min((int)Math.min(tileWidth/8.0,desiredHeight),
                                     (int)Math.min(tileHeight/8.0,desiredHeight));
            int w = armLength;
            int h = armLength;
            
            //turn the lines into points
            int numPointsX = linesV - 1;
            int numPointsY = linesH - 1;
            int x = 0;
            int y = 0;
            for (int i=0; i<numPointsX; i++) {
                for (int j=0; j<numPointsY; j++) {
                    x = (int)(xstart + i*tileWidth + tileWidth/2.0);
                    y = (int)(ystart + j*tileHeight + tileHeight/2.0);
                    drawLine(x, y, x+w, y);
                    drawLine(x, y, x, y-h);
                }
            }
        }
        
        

        /**
         * Draws linesV vertical and linesH horizontal lines, bounding every tile. The end points
         * come from the truncated tile size, so they can stop short of the grid rectangle's far
         * edges.
         */
        protected void drawLines() {
            int endx = (int)(xstart + (linesV-1)* tileWidth);
            int endy = (int)(ystart + (linesH-1)*tileHeight);
            int i = 0;
            for (int n=0; n<linesV; n++) {
                i = (int)(xstart+n*tileWidth);
                drawLine(i, ystart, i, endy);
            }
            for (int n=0; n<linesH; n++) {
                i = (int)(ystart+n*tileHeight);
                drawLine(xstart, i, endx, i);
            }

        }

        protected void drawLine(int x1, int y1, int x2, int y2) {
            if (ip!=null) {
                ip.moveTo(x1, y1);
                ip.lineTo(x2, y2);
            }
        }
        
        /**
         * Type A draws the grid, the crosses and an arc centred in alternate tiles. Type C draws
         * arcs only, in pairs along each row, with no centring. In debug mode each arc's measured
         * aspect ratio is logged.
         */
        protected void drawCycloidArcs() {
            
            if (ip == null) {
                return;
            }
            if (cycloidSequenceType == CYCLOID_SEQUENCE_A ||
                cycloidSequenceType == CYCLOID_SEQUENCE_B) {
                drawLines();
                drawCrossesCentered();
            }
            
            if (IJ.debugMode) {
                ip.setColor(java.awt.Color.yellow);
            }
            // An arc is drawn in a tile when parityCount is even. The counter advances once per
            // tile as each column is walked top to bottom.
            int parityCount = 0;
            int startCycling = CYCLING_A;
            
            int y = 0;
            int x = 0;
            int numPointsX1 = linesV - 1;
            int numPointsY1 = linesH - 1;
            int numPointsY1Parity = numPointsY1 - 1;
                
            // With an even row count, each column would otherwise repeat the previous column's
            // drawn rows. This flag makes the parity flip at each column end, so drawn tiles form
            // a checkerboard. Example with 2 rows: column 0 draws row 0, column 1 draws row 1, and
            // column 2 draws row 0.
            boolean shiftBackSlowAdv = false;
            if ((numPointsY1 % 2) == 0) {
                shiftBackSlowAdv = true;
            }
                
            if (cycloidSequenceType == CYCLOID_SEQUENCE_A) {
                for(int i = 0; i < numPointsX1; i++) {
                    for(int j = 0; j < numPointsY1; j++) {
                        // x is the tile's left edge and y its bottom edge. For type A, arc and
                        // dash y values lie between -yTotalNorm and 0, so once scaled they stay
                        // within the region's height above the edge.
                        x = (int)(xstart + i * tileWidth);
                        y =(int)(ystart + j*tileHeight + tileHeight);
                        boolean odd = (parityCount % 2) == 0;
                        boolean cycloidArcDrawn = false;
                        if (odd) {
                            CycloidArc cyclingCa = (CycloidArc)cycloidArcCyclings.get(startCycling);
                            int numCycloPts = cyclingCa.numSampPts - 1;
                            double sfIterator = 0;
                            // Half of the spare width and half of the spare height centre the
                            // region in the tile. The height margin is subtracted because y grows
                            // downward.
                            if (tileWidth > cycloidRegionWidth) {
                                double widthRemainder = tileWidth - cycloidRegionWidth;
                                // Construct a half remainder buffer
                                sfIterator = widthRemainder * 0.5;
                            }
                            double cyclingY = 0.0;
                            if (tileHeight > cycloidRegionHeight) {
                                double heightRemainder = tileHeight - cycloidRegionHeight;
                                cyclingY = heightRemainder * 0.5;
                            }
                            
                            // k+1 reaches the last sample, which is why numCycloPts is one less
                            // than the sample count.
                            for(int k = 0; k < numCycloPts; k++) {
                                drawLine((int)((cyclingCa.xCoords[k] * cycloidRenderSFX) + sfIterator + x),
                                               (int)((cyclingCa.yCoords[k] * cycloidRenderSFY) - cyclingY + y),
                                         (int)((cyclingCa.xCoords[k + 1] *  cycloidRenderSFX) + sfIterator + x), 
                                               (int)((cyclingCa.yCoords[k + 1] *  cycloidRenderSFY) - cyclingY + y));
                            }
                             // Draws both dashes, the pairs 0-1 and 2-3.
                             for(int k = 0; k < CycloidArc.NUM_DASHES; k = k + 2) {
                                drawLine((int)((cyclingCa.dashes[k].getX() * cycloidRenderSFX) + sfIterator + x),
                                               (int)((cyclingCa.dashes[k].getY() * cycloidRenderSFY) - cyclingY + y),
                                         (int)((cyclingCa.dashes[k + 1].getX() *  cycloidRenderSFX) + sfIterator + x), 
                                               (int)((cyclingCa.dashes[k + 1].getY() *  cycloidRenderSFY) - cyclingY + y));
                            }
                             // Logs the ratio between the piece's end points next to the wanted
                             // xCycloid/yCycloid ratio.
                             if (IJ.debugMode) {
                                 double xCycloidExpPixels = (cyclingCa.xCoords[0] * cycloidRenderSFX);
                                 double xCycloidExpPixels2 = (cyclingCa.xCoords[numCycloPts] * cycloidRenderSFX);
                                 xCycloidExpPixels = (xCycloidExpPixels + sfIterator);
                                 xCycloidExpPixels2 = (xCycloidExpPixels2 + sfIterator);
                                 xCycloidExpPixels = xCycloidExpPixels + x;
                                 xCycloidExpPixels2 = xCycloidExpPixels2 + x;
                                 
                                 double yCycloidExpPixels = (cyclingCa.yCoords[0]*cycloidRenderSFY);
                                 double yCycloidExpPixels2 = (cyclingCa.yCoords[numCycloPts]*cycloidRenderSFY);
                                 yCycloidExpPixels = yCycloidExpPixels-cyclingY+y;
                                 yCycloidExpPixels2 = yCycloidExpPixels2-cyclingY+y;
                                 
                                 IJ.log("Tile(" + j + "," + i +")\t" + 
                                        "AR desired= " + IJ.d2s(CycloidArc.xCycloid / CycloidArc.yCycloid,6) + " " +
                                        "AR exp= " + IJ.d2s((Math.abs(xCycloidExpPixels-xCycloidExpPixels2)/(Math.abs(yCycloidExpPixels - yCycloidExpPixels2))), 6) + "\n");
                             }                           
 
                            // After each drawn arc the piece index moves on modulo 4, except in
                            // the last two rows.
                            if (j <= (numPointsY1Parity - 2)) {
                                startCycling++;
                                startCycling = startCycling % CYCLOID_ARC_NUM_CYCLINGS;
                            }
                            cycloidArcDrawn = true;
                        } // if (odd)
                        
                        // At the last row, a drawn tile cancels the increment below and an undrawn
                        // tile adds an extra one. Parity therefore changes by 0 or 2 across the
                        // column boundary.
                        if (shiftBackSlowAdv && (j == numPointsY1Parity)) {
                            if (!cycloidArcDrawn) {
                                parityCount++;
                            } else {
                                parityCount--;
                            }
                        }
  
                        if (j <= numPointsY1Parity)
                            parityCount++;
                    }//for j
                } //for i

                // Type A ends here. Type B never reaches this method because the dialog refuses
                // it.
                return;
                
            } else if (cycloidSequenceType == CYCLOID_SEQUENCE_C) {
                // Even rows (where the flag named odd is true) start at column 0 with piece A. Odd
                // rows start at column 2 with piece C. Each row draws two arcs and then skips two
                // columns. Example with 8 columns: even rows draw columns 0, 1, 4 and 5, and odd
                // rows draw 2, 3, 6 and 7.
                int oddStartCycling = CYCLING_A;
                int evenStartCycling = CYCLING_C;
                for(int j = 0; j < numPointsY1; j++) {
                    boolean odd = ((j % 2) == 0);
                    boolean stopOnHalfIterationIncrement = odd;
                    int cycloidIterationStartIndex;
                    int icycling;
                    if (odd) {
                        icycling = oddStartCycling;
                        cycloidIterationStartIndex = 0;
                    } else {
                        icycling = evenStartCycling;
                        cycloidIterationStartIndex = CYCLOID_ARC_NUM_CYCLINGS/2;
                    }
                    // Left and right half arc count.
                    int halfCycloidIterationCount = 0;
                    for(int i = cycloidIterationStartIndex; i < numPointsX1; i++) {
                        x = (int)(xstart + i*tileWidth);
                        y =(int)(ystart + j*tileHeight + tileHeight);
   
                        CycloidArc cyclingCa = (CycloidArc)cycloidArcCyclings.get(icycling);
                        int numCycloPts = cyclingCa.numSampPts - 1;
                       
                        // Type C adds no centring margins, so each arc starts at its tile's left
                        // edge.
                        for(int k = 0; k < numCycloPts; k++) {
                            double cycloXOffsetPoint = (cyclingCa.xCoords[k]*cycloidRenderSFX)+x;
                            double cycloYOffsetPoint = (cyclingCa.yCoords[k]*cycloidRenderSFY)+y;
                            double cycloXOffsetPoint2 = (cyclingCa.xCoords[k+1]*cycloidRenderSFX)+x;
                            double cycloYOffsetPoint2 = (cyclingCa.yCoords[k+1]*cycloidRenderSFY)+y;
                            drawLine((int)(cycloXOffsetPoint),
                                     (int)(cycloYOffsetPoint),
                                     (int)(cycloXOffsetPoint2), 
                                     (int)(cycloYOffsetPoint2));
                        }

                         // The loop stops before k reaches 2, so only the first dash pair, at the
                         // piece's start, is drawn.
                         for(int k = 0; k < (CycloidArc.NUM_DASHES)/2; k = k + 2) {
                            double cycloXOffsetPoint = (cyclingCa.dashes[k].getX()*cycloidRenderSFX)+x;
                            double cycloYOffsetPoint = (cyclingCa.dashes[k].getY()*cycloidRenderSFY)+y;
                            double cycloXOffsetPoint2 = (cyclingCa.dashes[k+1].getX()*cycloidRenderSFX)+x;
                            double cycloYOffsetPoint2 = (cyclingCa.dashes[k+1].getY()*cycloidRenderSFY)+y;
                             drawLine((int)(cycloXOffsetPoint),
                                      (int)(cycloYOffsetPoint),
                                      (int)(cycloXOffsetPoint2), 
                                      (int)(cycloYOffsetPoint2));
                        }
                          
                        if (IJ.debugMode) {
                            double xCycloidExpPixels = (cyclingCa.xCoords[0] * cycloidRenderSFX);
                            double xCycloidExpPixels2 = (cyclingCa.xCoords[numCycloPts] * cycloidRenderSFX);
                            xCycloidExpPixels = xCycloidExpPixels + x;
                            xCycloidExpPixels2 = xCycloidExpPixels2 + x;
                            
                            double yCycloidExpPixels = (cyclingCa.yCoords[0]*cycloidRenderSFY);
                            double yCycloidExpPixels2 = (cyclingCa.yCoords[numCycloPts]*cycloidRenderSFY);
                            yCycloidExpPixels = (yCycloidExpPixels+y);
                            yCycloidExpPixels2 = (yCycloidExpPixels2+y);
                            IJ.log("Tile(" + j + "," + i +")" + '\t' + 
                                   "AR desired= " + IJ.d2s(CycloidArc.xCycloid / CycloidArc.yCycloid,6) + " " +
                                   "AR exp= " + IJ.d2s((Math.abs(xCycloidExpPixels-xCycloidExpPixels2)/(Math.abs(yCycloidExpPixels - yCycloidExpPixels2))), 6) + "\n");
                        }                           
                        
                        // After every second arc, i jumps ahead by 2 more, skipping two columns.
                        if ((halfCycloidIterationCount += 1) >= (CYCLOID_ARC_NUM_CYCLINGS/2)) {
                            halfCycloidIterationCount = 0;
                            i += (CYCLOID_ARC_NUM_CYCLINGS/2);
                        }
                        
                        // Advance to next cycloid. 
                        icycling++;
                        // Even rows wrap the index modulo 2, alternating A and B. Odd rows wrap
                        // from 4 back to C, alternating C and D.
                        if (stopOnHalfIterationIncrement) {
                            icycling = icycling % (CYCLOID_ARC_NUM_CYCLINGS/2);
                        } else {
                            if (icycling >= CYCLOID_ARC_NUM_CYCLINGS) {
                                icycling = CYCLING_C;
                            }
                        }
                    } //for i
                } //for j

            }
        }
    }//CycloidGraphics
    
    //===============================
    //           UNDO
    //===============================
    
    protected void handleDOUndo() {
        // With no image there is nothing to snapshot or reset.
        if (imp == null) {
            return;
        }
        // Keys are image IDs formatted with no decimals, the same format pruneDOUndoLUT uses.
        String imageIDStr = IJ.d2s(imp.getID(), 0);
        // For a known image, the stored processor is reset to its snapshot before the new drawing
        // is made.
        if (imageIDLUT.containsKey(imageIDStr)) {
            ImageProcessor undo_ip = (ImageProcessor)imageIDLUT.get(imageIDStr);
            if (undo_ip != null) { 
                undo_ip.reset();
            }
        } else {
            // On first sight, the current pixels are snapshotted and the processor is stored under
            // the image ID.
            ImageProcessor undo_ip = imp.getProcessor();
            if (undo_ip != null) {
                undo_ip.snapshot();//undo
                imageIDLUT.put(imageIDStr,imp.getProcessor());
            }
        }
        // Pruning after each call keeps only images that are still open in the table.
        pruneDOUndoLUT();
    }
    
    /**
     * Removes entries whose image ID is no longer in the window manager's list. A null list means
     * no images are open, so every entry goes.
     */
    protected void pruneDOUndoLUT() {
        int [] winList = WindowManager.getIDList();
        if (winList == null) {
            imageIDLUT.clear();
            return;
        }
        // Open IDs are stored as strings in the same format as the table keys, so containsKey
        // compares like with like.
        Hashtable winListTable = new Hashtable();
        for (int i = 0; i < WindowManager.getWindowCount(); i++) {
            String windowIDString = IJ.d2s(winList[i],0);
            winListTable.put(windowIDString,windowIDString);
        }
        Enumeration e = imageIDLUT.keys();
        String idString = null;
        while(e.hasMoreElements()) {
            idString = (String)e.nextElement();
            if (!winListTable.containsKey(idString)) {
                imageIDLUT.remove(idString);
            }
        }
    }
    
    //=====================================
    //             CycloidArc   
    //=====================================
    
    public static class CycloidArc {
        
        /**
         * Number of samples, set to 64 by calcQuarterCycloidArcWrapper. xCoords and yCoords are
         * allocated with this length.
         */
        protected int numSampPts;
        protected double xCoords[];
        protected double yCoords[];
        
        // Cycloid endpoint.
        // Total width for normalized cycloid arc.
        protected static double xTotalNorm = Math.PI;
        
        // Total height for normalized cycloid arc.
        protected static double yTotalNorm = 2.0;
        
        // Arm width for normalized arm.
        protected static double xArm = 0.0;
        
        // Arm height for normalized arm.
        protected static double yArm = 0.0;
        
        /**
         * Size of the bare arc without arms, pi by 2 for a unit radius. Its ratio of pi/2 drives
         * the fitting and the debug checks.
         */
        protected static double xCycloid = Math.PI;
        protected static double yCycloid = 2.0;
  
        /**
         * Two dashes, each stored as a pair of points.
         */
        protected static int NUM_DASHES = 4;

        /**
         * Dash end points in normalized units, moved and scaled together with the arc.
         */
        protected Point2D[] dashes;
        
        //--------------------------------------------
        public static double [] calcQuarterCycloidArc(double angle) {
            // Cycloid for a unit circle: x = t - sin t and y = 1 - cos t. Example: t = pi gives
            // (pi, 2), the top of the arch.
            double xy[] = new double[2];

            xy[0] = angle - Math.sin(angle);
            xy[1] = 1.0 - Math.cos(angle);
            return xy;
        }
        
        public static double [] calcQuarterCycloidArcRolling(double angle) {
            double xy[] = CycloidArc.calcQuarterCycloidArc(angle);         
            // The sign is -1 raised to the number of whole 2pi turns in the angle, so every other
            // arch is flipped. Example: t = 3pi gives (int)1.5 = 1, so y = -(1 - cos 3pi) = -2.
            xy[1] = xy[1] * Math.pow(-1.0,(int)(angle/(2.0 * Math.PI)));
            return xy;
        }
    }
}
