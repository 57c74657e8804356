/*
 * Shows a panorama image inside a panel by texture-mapping a precomputed grid of 3D points
 * (sphere, cylinder or six cube faces) through the current yaw, pitch, roll and field of view into
 * a RenderBuffer, which is then drawn into viewRect. The expected order is constructor, then
 * configure (which starts the image load and builds the grid), setHome, then start, whose thread
 * runs run(). run() first spins the view automatically, then loops and calls render() whenever
 * needsRedraw is set. The AWT mouse and key handlers only change view state and set that flag. Up
 * to 64 hotspots live in the spots array; they are drawn as rings and hit-tested through
 * screenToUv, uvToAngles and anglesToScreen.
 */
package VelteRix;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runnable so that start() can run the spin-and-redraw loop of run() on its own thread, while the
 * AWT event methods below only change fields and set needsRedraw for that loop to pick up.
 */
public class PanoramaViewer extends Panel implements Runnable {
    private static final String DEFAULT_INFO_URL = "http://www.panoviewer.example/products/viewers/java_pano_jpg/info.html";
    private static final String DEFAULT_INFO_TARGET = "_new";

    /**
     * Size of the spots array; addSpot ignores indices at or above this, and every hotspot loop
     * walks all slots.
     */
    public static final int MAX_SPOTS = 64;
    public static final int SIZE_LIMIT = 200;
    /**
     * Projection codes for configure; configure turns any value other than PROJ_CYLINDER or
     * PROJ_CUBE into PROJ_SPHERE.
     */
    public static final int PROJ_SPHERE = 0;
    public static final int PROJ_CYLINDER = 1;
    public static final int PROJ_CUBE = 2;

    public static final float DEFAULT_SCALE = 10;

    private static final float HALF_PI = (float)(Math.PI * 0.5);
    private static final float PI = (float)Math.PI;
    private static final float TWO_PI = (float)(Math.PI * 2);
    /**
     * Highest valid spots index; removeSpot and run scan down from here to find any remaining
     * spot.
     */
    private static final int MAX_SPOT_INDEX = MAX_SPOTS-1;
    /**
     * Threshold in run() for deciding that setView's clamping stopped the yaw from moving, which
     * reverses the auto spin.
     */
    private static final float EPSILON = 0.0001F;

    /**
     * Directions for nudge. DIR_NONE matches no case, so a nudge without dragging adds no step but
     * still re-clamps the view and resets roll to 0.
     */
    private static final int DIR_LEFT  = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_UP    = 2;
    private static final int DIR_DOWN  = 3;
    private static final int DIR_NONE  = 4;

    private URL baseUrl;
    private String errorText, errorDetail;
    private String infoUrl, infoTarget;
    private AppletContext appletContext;
    private String dataName;
    private String splashName;
    private boolean splashPending = true;	// first paint() draws the splash

    private String ivrPath;
    /**
     * ivrImage exists only while the panorama loads; render flushes it and sets it to null once
     * the tracker reports complete or errored, after copying it into pixels.
     */
    private Image ivrImage;
    /**
     * True from loadIvr until render sees the tracker finish; while it is set, render retries
     * grabPixels on every call.
     */
    private boolean ivrLoading;
    private MediaTracker ivrTracker;
    private int projection;
    private float  minFov;
    /**
     * Limits in radians. When lonMax-lonMin is below 0.001 (both 0 by default) the panorama counts
     * as a full 360-degree turn, and yaw is neither range-clamped nor stopped at the edges.
     */
    private float  latMax, lonMin, lonMax, pitchMin, pitchMax, yawMin, yawMax;
    private float latMin;
    private int imageWidth, imageHeight;
    /**
     * Panorama pixels, row-major and imageWidth wide; drawScanline reads them as
     * (v>>16)*imageWidth+(u>>16).
     */
    private int[] pixels;
    /**
     * Home view: resetView applies it, and the auto spin in run() forces pitch, roll and fov back
     * to these values on each step.
     */
    private float homePitch, homeYaw, homeRoll, homeFov;
    /**
     * When true, the background image is drawn over the rendered view through the offscreen
     * buffer; otherwise it is cut into strips that surround viewRect.
     */
    private boolean backgroundOnTop;
    /**
     * The four strips are cut from backgroundImage once by paintStrips; buffer is the offscreen
     * image that render draws into before copying to the screen.
     */
    private Image backgroundImage, leftStrip, topStrip, bottomStrip, rightStrip, buffer;
    private RenderBuffer renderBuffer;

    /**
     * Panel area, in panel coordinates, that the panorama fills. The constructor sets it only when
     * a background image URL resolves; otherwise loadIvr sets it to the whole panel.
     */
    private Rectangle viewRect;
    private Color bgColor;
    private ControlBar controlBar;
    private boolean introDone = false;

    /**
     * idle ends the auto spin and is set by any mouse press, key press, nudge or zoom; stopped
     * ends both loops in run().
     */
    private boolean idle = true, stopped;
    public boolean needsRedraw;	// set when the view has to be drawn again
    /**
     * Its sign picks the spin direction and its size the step count per sweep: abs(autoSpeed)*15
     * steps, so 20 gives 300 steps of 2*PI/300, about 0.021 rad each, with 20 ms sleeps in
     * between.
     */
    private float autoSpeed = 20;
    private Thread thread;

    /**
     * 0 means no intro, so run() marks introDone at once.
     */
    private int startMode = 2;

    private Hotspot[] spots;
    private int flags;

    private boolean dragging, hotspotsOn;
    /**
     * -1000 marks "no pointer yet". prevX and prevY move only on press and move, not on drag, so
     * during a drag curX-prevX is the offset from the press point.
     */
    private int downX, downY, curX, curY, prevX, prevY;
    /**
     * 0 zooms in and 1 zooms out on click or while the button is held; other values (2 is the
     * keyboard default) do neither.
     */
    private int navMode;

    private Frame frame;

    // Viewing parameters.
    private float pitch, cosPitch, sinPitch;
    /**
     * yaw is wrapped into 0..2*PI by setView; cosPitch and sinPitch are the values setView caches
     * for the pitch.
     */
    private float yaw, roll;
    /**
     * fov is the vertical field of view in radians. halfWidth, halfHeight, viewWidth and
     * viewHeight stay 0 until render first allocates the RenderBuffer, and the projection code
     * divides by them.
     */
    private float fov, halfHeight, viewWidth, viewHeight, halfWidth;
    // Rendering variables.
    private float leftPos[], leftStep[];
    private float rightPos[], rightStep[];
    private float scanPos[], scanStep[];

    private boolean keyPanning = false;

    /**
     * grid is [gridRows][gridCols][8]; the meaning of its slots is set out in projectGrid.
     */
    private int gridRows, gridCols;
    private float grid[][][];
    private TexturedPolygon polygon;

    /**
     * Stores settings, sizes the panel and starts an asynchronous load of the optional background
     * image. The panorama itself is only fetched later by configure.
     */
    public PanoramaViewer(URL baseUrl, AppletContext appletContext,
                          String backgroundName, int viewportX, int viewportY,
                          int viewportW, int viewportH, boolean transparent,
                          int bgRed, int bgGreen, int bgBlue, int startMode,
                          Dimension size, Frame frame, String infoUrl,
                          String infoTarget, String dataName,
                          String splashName) {
        this.baseUrl = baseUrl;
        this.appletContext = appletContext;
        this.flags = startMode;
        bgColor = new Color(bgRed, bgGreen, bgBlue);
        setBackground(bgColor);
        setForeground(bgColor);
        this.dataName = dataName;
        this.splashName = splashName;
        setLayout(null);
        // All 64 slots start empty; addSpot fills them.
        spots = new Hotspot[MAX_SPOTS];
        // Cache the mode for later use.
        this.startMode = startMode;

        this.frame = frame;

        this.infoUrl = infoUrl;
        if (this.infoUrl == null) {
            this.infoUrl = DEFAULT_INFO_URL;
        }
        this.infoTarget = infoTarget;
        if (this.infoTarget == null) {
            this.infoTarget = DEFAULT_INFO_TARGET;
        }
        Platform.detect();
        // With no frame this only sets navMode to 0; with a frame it also shows the crosshair
        // cursor.
        setCursorMode(0);
        reshape(0, 0, size.width, size.height);

        // Load image data to use as stationary background.
        if (backgroundName != null) {				// background image exists?
            backgroundOnTop = transparent;
            // Get the image.
            try {
                // getImage returns at once. prepareImage starts the pixel download at panel size
                // so paintStrips can use it later.
                backgroundImage = Toolkit.getDefaultToolkit().getImage(new
                                                                       URL(baseUrl, backgroundName));
            } catch (MalformedURLException e) {
                // An unresolvable name acts like no background: no image, no overlay, and viewRect
                // left for loadIvr to set.
                backgroundImage = null;
                backgroundOnTop = false;
            }
            // Does background image exist?
            if (backgroundImage != null) {
                Toolkit.getDefaultToolkit().prepareImage(backgroundImage, size.width,
                                                         size.height, this);
                // Remember size of rendering area.
                viewRect = new Rectangle(viewportX, viewportY, viewportW,
                                         viewportH);
            } else {
                backgroundOnTop = false;
            }
        } else {
            backgroundOnTop = false;
        }

        dragging = false;
        // Sentinel pointer positions until the first mouse event.
        downY = -1000;
        downX = -1000;
        curY = -1000;
        prevY = -1000;
        prevX = -1000;
        curX = -1000;
        hotspotsOn = false;

        leftPos = new float[3];
        leftStep = new float[3];
        rightPos = new float[3];
        rightStep = new float[3];
        scanPos = new float[3];
        scanStep = new float[3];
        polygon = new TexturedPolygon();

        // Initialize the viewing parameters.
        pitch = 0;
        // Yaw starts at PI, and fov 0.87266463 rad is 50 degrees. minFov 0.17453294 rad is 10
        // degrees, the zoom-in floor enforced by setFov.
        yaw = PI;
        roll = 0;
        fov = 0.87266463F;
        // Full latitude range and a zero-width longitude range (meaning a full turn) until
        // configure replaces them.
        latMin = -HALF_PI;
        latMax = HALF_PI;
        lonMin = 0;
        lonMax = 0;
        minFov = 0.17453294F;
    }

    /**
     * id must be 0..63 or the array access throws. controlBar.disableButton(1) is called only once
     * no spot remains.
     */
    public void removeSpot(int id) {
        // Throws for an id outside 0..63.
        spots[id] = null;
        for (int i=MAX_SPOT_INDEX; i>=0; i--)
            if (spots[i] != null)
                return;
        if (controlBar != null)
            controlBar.disableButton(1);
    }

    // Continuously rotate when idle.
    public void run() {
        if (autoSpeed == 0)
            idle = true;

        // Initialize the control bar.
        if (controlBar == null) {
            // The control bar is created only when this thread first runs. Until then it is
            // null, and every use elsewhere checks for that.
            controlBar = new ControlBar(this, bounds().height, appletContext,
                                        startMode, baseUrl, dataName);
            // The hotspot button starts disabled and is enabled if any slot already holds a spot,
            // because addSpot calls made before this point found controlBar null.
            controlBar.disableButton(1);

            for (int i=MAX_SPOT_INDEX; i>=0; i--) {
                if (spots[i] != null) {
                    controlBar.enableButton(1);
                    break;
                }
            }

            // Button state 3 marks hotspots as shown, matching showHotspots and the 'h' key.
            if (hotspotsOn == true)
                controlBar.setButtonState(1, 3);

            // With startMode 0 the intro counts as done, so a click never reaches
            // controlBar.endIntro().
            if (startMode == 0)
                introDone = true;
        }

        requestFocus();

        // First part rotates automatically until the user takes over.
        int direction = DIR_LEFT;
        // Negative autoSpeed spins toward increasing yaw, positive toward decreasing yaw.
        if (autoSpeed < 0)
            direction = DIR_RIGHT;
        float oldYaw;
        float[] oldAngles = new float[3];
        float deltaYaw = 0;
        if (!idle) {
            if (lonMax == 0 && lonMin == 0) {
                // Full turn: 2*PI split into abs(autoSpeed)*15 steps. A partial range splits only
                // lonMax-lonMin, so a sweep from edge to edge takes the same number of steps.
                deltaYaw = TWO_PI / (Math.abs(autoSpeed) * 15);
            }
            else {
                deltaYaw = (lonMax-lonMin) / (Math.abs(autoSpeed) * 15);
            }
        }
        // The spin ends when any input sets idle, on stop, on an error, or once
        // controlBar.isIntroDone() returns true.
        while (!stopped && !idle && errorText == null && (controlBar == null || !controlBar.isIntroDone())) {
            // Reads the current view, advances yaw one step and resets pitch, roll and fov to
            // home. The render happens before setView, so each frame shows the previous step's
            // view.
            getView(oldAngles);
            oldYaw = oldAngles[1];
            if (direction != DIR_LEFT)
                oldAngles[1] += deltaYaw;
            else
                oldAngles[1] -= deltaYaw;
            oldAngles[0] = homePitch;  oldAngles[2] = homeRoll;
            setFov(homeFov);
            try {
                render();
            } catch (Exception e) {
                // ignore rendering errors
            }

            setView(oldAngles);
            // Re-reading after setView shows whether clamping to lonMin/lonMax or yawMin/yawMax
            // held the yaw in place; if the yaw moved by less than EPSILON, the direction flips
            // and the spin bounces between the limits.
            getView(oldAngles);
            // Reverse direction when the yaw limit is reached.
            if (Math.abs(oldAngles[1] - oldYaw) < EPSILON)
                direction = (direction != DIR_LEFT) ? DIR_LEFT : DIR_RIGHT;

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                idle = true;
                break;
            }
        }

        // Second part is interactive rotating.
        while (!stopped) {
            // While the button is held, each 10 ms tick zooms by navMode and pans by the drag
            // offset, so holding still keeps zooming or panning at a steady rate.
            if (dragging) {
                if (navMode == 0)
                    zoomIn();
                else if (navMode == 1)
                    zoomOut();
                nudge(DIR_NONE);
            }
            try {
                if (needsRedraw) {
                    // Cleared before render, so events that arrive during the render set it again
                    // and cause another frame.
                    needsRedraw = false;	// clear flag
                    render();		// draw screen
                }
            } catch (Exception e) {
                // ignore rendering errors
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Only the first call creates the thread; later calls just repaint and take focus.
     */
    public void start() {
        if (thread == null) {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        } else {
            repaint();
            requestFocus();
        }
    }

    public void destroy() {
        // Setting stopped makes both loops in run() exit at their next check; the thread is not
        // waited for.
        stopped = true;
        appletContext = null;
        thread = null;
        // Release image references.
        ivrImage = null;
        // Shut down the control bar.
        if (controlBar != null) {
            controlBar.release();
            controlBar = null;
        }
        removeAll();
        backgroundImage = null;
        leftStrip = null;
        topStrip = null;
        bottomStrip = null;
        rightStrip = null;
        buffer = null;
        pixels = null;
        renderBuffer = null;
    }

    /**
     * Replaces the image and the limits, then rebuilds grid for the chosen projection. It must
     * come before rendering, since render draws nothing while pixels is null and projectGrid reads
     * grid.
     */
    public void configure(String ivrPath, int projection, float latMin, float latMax, float lonMin, float lonMax, float pitchMin, float pitchMax,
                          float yawMin, float yawMax, float autoSpeed, boolean hotspotsOn) {

        // Reload image data.
        pixels = null;
        this.ivrPath = ivrPath;
        loadIvr();

        this.projection = projection;
        this.autoSpeed = autoSpeed;
        // A zero speed skips the auto spin altogether.
        if (this.autoSpeed == 0)
            idle = true;
        else
            idle = false;
        this.hotspotsOn = hotspotsOn;
        this.latMin = latMin;
        this.latMax = latMax;
        this.lonMin = lonMin;
        this.lonMax = lonMax;
        this.pitchMin = pitchMin;
        this.pitchMax = pitchMax;
        this.yawMin = yawMin;
        this.yawMax = yawMax;

        if (this.projection == PROJ_CYLINDER) {
            // For the cylinder latMin and latMax are limited here, to ±1.4137167 rad (81 degrees).
            // The grid height is tan(lat), which grows without bound toward ±HALF_PI.
            this.latMin = clampFloat(this.latMin, -1.4137167F, 1.4137167F);
            this.latMax = clampFloat(this.latMax, -1.4137167F, 1.4137167F);
        }
        else if (this.projection == PROJ_CUBE){
            // The cube always covers the whole sphere, so any lat and lon limits passed in are
            // replaced.
            this.latMin = -HALF_PI;
            this.latMax = HALF_PI;
            this.lonMax = 0;
            this.lonMin = 0;
        }
        else
            this.projection = PROJ_SPHERE;

        // Initialize the projection grid and set the UV coordinates
        if (this.projection == PROJ_SPHERE) {
            // 17 rows by 33 columns, so rows step by 1/16 of the latitude range and columns by
            // 1/32 of the longitude range.
            gridRows = 17;
            gridCols = 33;
            grid = new float[gridRows][gridCols][8];

            float colat, phi;
            for (int row=0; row<gridRows; row++) {
                // colat is the angle from the +y pole. Row 0 is latMax and the last row is
                // latMin; over the full range, row 8 is lat 0 with v 0.5.
                colat = HALF_PI - (this.latMax + (this.latMin - this.latMax) * row / (gridRows - 1));
                float sl = (float)Math.sin(colat);
                for (int col=0; col<gridCols; col++) {
                    if (this.lonMax-this.lonMin < 0.001F)
                        phi = TWO_PI * col / (gridCols - 1);
                    else
                        phi = this.lonMin + (this.lonMax - this.lonMin) * col / (gridCols - 1);
                    // Unit-sphere point: phi 0 lies on +z and phi PI/2 on -x. Slots 3 and 4 store
                    // this vertex's texture u and v as fractions of the image.
                    grid[row][col][0] = -sl * (float)Math.sin(phi);
                    grid[row][col][1] = (float)Math.cos(colat);
                    grid[row][col][2] = sl * (float)Math.cos(phi);
                    grid[row][col][3] = (float)col / (gridCols - 1);
                    grid[row][col][4] = (float)row / (gridRows - 1);
                    // Slots 5..7 are filled in by projectGrid on every frame.
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
        }
        else if (this.projection == PROJ_CYLINDER) {
            // Same 17 by 33 layout as the sphere, but the points lie on a unit-radius cylinder
            // around the y axis.
            gridRows = 17;
            gridCols = 33;
            grid = new float[gridRows][gridCols][8];

            float phi;
            // The cylinder's height is tan(latitude), so rows run from tan(latMax) to tan(latMin)
            // while the fields stay in radians.
            float tanLatMax = (float)Math.tan(this.latMax);
            float tanLatMin = (float)Math.tan(this.latMin);

            for (int row=0; row<gridRows; row++) {
                for (int col=0; col<gridCols; col++) {
                    if (lonMax-lonMin < 0.001F)
                        phi = TWO_PI * col / (gridCols - 1);
                    else
                        phi = lonMin + (lonMax - lonMin) * col / (gridCols - 1);
                    grid[row][col][0] = -(float)Math.sin(phi);
                    // Height runs linearly in tan(lat) while v runs linearly in row. Example:
                    // latMax PI/4 and latMin -PI/4 give y from 1 down to -1.
                    grid[row][col][1] = tanLatMax + (tanLatMin - tanLatMax) * row / (gridRows - 1);
                    grid[row][col][2] = (float)Math.cos(phi);
                    grid[row][col][3] = (float)col / (gridCols - 1);
                    grid[row][col][4] = (float)row / (gridRows - 1);
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
        }
        else if (this.projection == PROJ_CUBE) {
            // 54 rows are six faces of 9 rows each, all 9 columns wide, so each face is an 8 by 8
            // quad patch. The face order -z, +x, +z, -x, +y, -y matches the sixths of the image
            // that anglesToUv and projectToAngles use.
            gridRows = 54;
            gridCols = 9;
            grid = new float[gridRows][gridCols][8];

            float down, v, across;
            int start, end;
            start=0;end=gridRows/6;
            for (int row=start; row<end; row++) {
                // down runs 0..1 down the face and across runs 0..1 across it. v is pulled 0.01
                // inward at the first and last row, so edge rows sample this face's sixth of the
                // image and not the neighbour's.
                down=(float)(row - start)/(end - start - 1);v=down;
                // Example: face 0, row 0 gives v = 0.01/6, about 0.0017, and row 8 gives v =
                // 0.99/6, about 0.165.
                if (row == start)
                    v+=0.01F;
                if (row == end-1)
                    v-=0.01F;
                for (int col=0; col<gridCols; col++) {
                    across = (float)col/(gridCols - 1);
                    // Face -z: x runs -1..1 across and y runs 1..-1 down, at z = -1.
                    grid[row][col][0] = across * 2 - 1;
                    grid[row][col][1] = 1 - down * 2;
                    grid[row][col][2] = -1;
                    grid[row][col][3] = across;
                    grid[row][col][4] = v/6;
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
            // Next block of 9 rows, face +x: z runs -1..1 across at x = 1, with v offset by one
            // sixth.
            start=end;end+=gridRows/6;
            for (int row=start; row<end; row++) {
                down=(float)(row - start)/(end - start - 1);v=down;
                if (row == start)
                    v+=0.01F;
                if (row == end-1)
                    v-=0.01F;
                for (int col=0; col<gridCols; col++) {
                    across = (float)col/(gridCols - 1);
                    grid[row][col][0] = 1;
                    grid[row][col][1] = 1 - down * 2;
                    grid[row][col][2] = across * 2 - 1;
                    grid[row][col][3] = across;
                    grid[row][col][4] = 0.16666667F+v/6;
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
            // Face +z, sampling the third sixth of the image; x runs from 1 to -1 across.
            start=end;end+=gridRows/6;
            for (int row=start; row<end; row++) {
                down=(float)(row - start)/(end - start - 1);v=down;
                if (row == start)
                    v+=0.01F;
                if (row == end-1)
                    v-=0.01F;
                for (int col=0; col<gridCols; col++) {
                    across = (float)col/(gridCols - 1);
                    grid[row][col][0] = 1 - across * 2;
                    grid[row][col][1] = 1 - down * 2;
                    grid[row][col][2] = 1;
                    grid[row][col][3] = across;
                    grid[row][col][4] = 0.33333334F+v/6;
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
            // Face -x, sampling the fourth sixth of the image; z runs from 1 to -1 across.
            start=end;end+=gridRows/6;
            for (int row=start; row<end; row++) {
                down=(float)(row - start)/(end-start-1);v=down;
                if (row == start)
                    v+=0.01F;
                if (row == end-1)
                    v-=0.01F;
                for (int col=0; col<gridCols; col++) {
                    across = (float)col/(gridCols - 1);
                    grid[row][col][0] = -1;
                    grid[row][col][1] = 1 - down * 2;
                    grid[row][col][2] = 1 - across * 2;
                    grid[row][col][3] = across;
                    grid[row][col][4] = 0.5F+v/6;
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
            // Face +y (top), sampling the fifth sixth of the image; z runs from 1 to -1 down the
            // face.
            start=end;end+=gridRows/6;
            for (int row=start; row<end; row++) {
                down=(float)(row - start)/(end - start - 1);v=down;
                if (row == start)
                    v+=0.01F;
                if (row == end-1)
                    v-=0.01F;
                for (int col=0; col<gridCols; col++) {
                    across = (float)col/(gridCols - 1);
                    grid[row][col][0] = across * 2 - 1;
                    grid[row][col][1] = 1;
                    grid[row][col][2] = 1 - down * 2;
                    grid[row][col][3] = across;
                    grid[row][col][4] = 0.6666667F+v/6;
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
            // Face -y (bottom), sampling the last sixth of the image; z runs from -1 to 1 down the
            // face.
            start=end;end+=gridRows/6;
            for (int row=start; row<end; row++) {
                down=(float)(row - start)/(end - start - 1);v=down;
                if (row == start)
                    v+=0.01F;
                if (row == end-1)
                    v-=0.01F;
                for (int col=0; col<gridCols; col++) {
                    across = (float)col/(gridCols - 1);
                    grid[row][col][0] = across * 2 - 1;
                    grid[row][col][1] = -1;
                    grid[row][col][2] = down * 2 - 1;
                    grid[row][col][3] = across;
                    grid[row][col][4] = 0.8333333F+v/6;
                    grid[row][col][5] = 0;// x*
                    grid[row][col][6] = 0;// y*
                    grid[row][col][7] = 0;// z*
                }
            }
        }
    }

    /**
     * Starts the asynchronous fetch of ivrPath and registers it with a MediaTracker under ID 0.
     * render() polls that tracker and copies the pixels once the image arrives.
     */
    private void loadIvr() {
        // Handle case where we don't know the size yet (no render() yet).
        if (viewRect == null)
            viewRect = new Rectangle(0, 0, bounds().width, bounds().height);

        // Check for previously fetched data.
        if (ivrImage != null)
            return;

        if (ivrPath == null) {
            // Records the message but still goes on; any exception from building the URL below
            // leaves ivrImage null, so no tracker is created.
            setError("Could not load the ivr file.",
                     "Verify that the URL is correct in the html file.");
        }

        // Retrieve image and create pixel buffer.
        try {
            ivrImage = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl,
                                                                    ivrPath));
        } catch (Exception e) {
            ivrImage = null;
        }
        if (ivrImage != null) {
            ivrTracker = new MediaTracker(this);
            ivrTracker.addImage(ivrImage, 0);
            ivrLoading = true;
        }
    }

    /**
     * Copies whatever part of ivrImage has arrived into pixels. render calls it repeatedly while
     * loading, and once more on completion.
     */
    private void grabPixels() {
        if (ivrImage == null)
            return;
        try {
            // Both values are -1 until the image header is known, so pixels stays null and the
            // grab is skipped until then.
            imageWidth = ivrImage.getWidth(this);
            imageHeight = ivrImage.getHeight(this);
            if (pixels == null && imageWidth > 0 && imageHeight > 0) {
                // Allocated once per image; later calls grab into the same array, so pixels that
                // arrived earlier stay put.
                pixels = new int[imageWidth * imageHeight];
            }
        } catch (Exception e) {
            pixels = null;
            setError("Not enough memory to display the panorama.", null);
        } catch (OutOfMemoryError e) {
            setError("Not enough memory to display the panorama.", null);
        }

        // Copy pixels from the image array.
        if (pixels != null) {
            try {
                // Scan size imageWidth gives a row-major layout matching drawScanline's indexing.
                // grabPixels blocks until the grab ends.
                PixelGrabber pixelGrabber = new PixelGrabber(ivrImage, 0, 0,
                                                             imageWidth, imageHeight, pixels, 0, imageWidth);
                pixelGrabber.grabPixels();
            } catch (InterruptedException e) {
                // give up on this attempt
            } catch (OutOfMemoryError e) {
                setError("Not enough memory to display the panorama.", null);
            }
        }
    }

    // Draw the logo used as a splash screen.
    private void paintSplash(Graphics g) {

        int cx = bounds().width;
        int cy = bounds().height;
        g.setColor(Color.white);
        g.fillRect(0, 0, cx, cy);
        if (splashName != null) {
            // Draw an optional user supplied GIF/JPEG file.
            Image splashImage = null;
            try {
                splashImage = Toolkit.getDefaultToolkit().getImage(new
                                                                   URL(baseUrl, splashName));
                // isLoaded blocks the painting thread until the image finishes loading or fails.
                if (isLoaded(splashImage, this)) {
                    int h = splashImage.getHeight(this);
                    int w = splashImage.getWidth(this);
                    if (w > 0 && h > 0) {
                        g.drawImage(splashImage, (cx >> 1) - (w >> 1),
                                    (cy >> 1) - (h >> 1), this);
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                splashImage = null;
            }
        }
        // Mark center to anchor other coordinates.
        g.translate((cx >> 1) - 40, (cy >> 1) - 90);

        Font font = new Font("Courier", Font.PLAIN, 10);
        FontMetrics fmetrics = g.getFontMetrics(font);
        String str = "\u00a91998 Example Imaging Inc.";
        g.setColor(Color.black);
        g.setFont(font);
        g.drawString(str, 40 - (fmetrics.stringWidth(str) >> 1), 115);
        String str2 = "All rights reserved.";
        g.drawString(str2, 40 - (fmetrics.stringWidth(str2) >> 1), 125);

        font = new Font("Helvetica", Font.PLAIN, 12);
        fmetrics = g.getFontMetrics(font);
        str = "Loading image data...";
        g.setFont(font);
        g.drawString(str, 40 - (fmetrics.stringWidth(str) >> 1), 140);

        // Draw individual polygons.
        g.setColor(Color.black);
        g.fillRect(10, 12, 61, 60);
        g.setColor(Color.white);
        g.fillPolygon(new int[] {56, 63, 65, 64, 62, 62, 58},
                      new int[] {66, 70, 69, 61, 61, 66, 64}, 7);
        g.setColor(Color.black);
        g.fillPolygon(new int[] {1, 5, 9, 7, 6, 3},
                      new int[] {27, 33, 30, 29, 31, 26}, 6);
        g.fillPolygon(new int[] {5, 5, 3, 1, 1, 3, 6, 8, 3, 3},
                      new int[] {50, 51, 51, 49, 46, 44, 44, 48, 48, 50}, 10);
        g.setColor(new Color(232, 49, 45));
        g.fillPolygon(new int[] {72, 73, 77, 75}, new int[] {22, 24, 20, 18}, 4);
        g.fillRect(77, 16, 2, 2);
        g.fillPolygon(new int[] {46, 48, 66, 71, 71, 61},
                      new int[] {24, 28, 25, 24, 22, 25}, 6);
        int[] letterX = new int[] {42, 35, 31, 31, 37, 41, 45, 45, 42, 37, 35,
                                   35, 39, 41, 42, 40, 38, 38, 39, 39, 41, 43, 42, 40, 36,
                                   36, 38, 43, 46, 46, 42, 38, 32, 32, 36, 43};
        int[] letterY = new int[] {42, 42, 38, 33, 26, 26, 29, 34, 38, 39, 37,
                                   32, 31, 31, 34, 36, 36, 34, 33, 35, 35, 33, 30, 30, 31,
                                   36, 38, 37, 33, 28, 25, 25, 34, 37, 41, 41};
        g.fillPolygon(letterX, letterY, letterX.length);
        g.drawPolygon(letterX, letterY, letterX.length);
        g.setColor(new Color(255, 184, 0));
        g.fillPolygon(new int[] {37, 43, 45, 42}, new int[] {22, 22, 14, 14}, 4);
        g.fillPolygon(new int[] {30, 16, 10, 4, 2, 11, 16, 33},
                      new int[] {42, 60, 60, 53, 56, 63, 63, 45}, 8);
        g.setColor(new Color(0, 116, 63));
        g.fillPolygon(new int[] {32, 22, 13, 10, 11, 15, 24, 30},
                      new int[] {27, 26, 29, 36, 36, 30, 29, 29}, 8);
        g.fillPolygon(new int[] {45, 55, 62, 60, 57, 60, 60, 65, 65, 47},
                      new int[] {41, 45, 45, 53, 61, 62, 57, 47, 43, 38}, 10);

        // Draw the lettering below the logo.
        g.translate(-48, 80);
        g.setColor(Color.black);
        g.fillPolygon(new int[] {0, 6, 6, 12, 12, 0},
                      new int[] {0, 0, 10, 10, 14, 14}, 6);
        g.fillPolygon(new int[] {14, 19, 19, 14},
                      new int[] {0, 0, 14, 14},4);
        g.fillPolygon(new int[] {21, 27, 30, 33, 37, 32, 27},
                      new int[] {0, 0, 7, 0, 0, 14, 14}, 7);
        g.fillPolygon(new int[] {39, 51, 51, 45, 45, 50, 50, 45, 45, 51, 51, 39},
                      new int[] {0, 0, 3, 3, 5, 5, 8, 8, 10, 10, 14, 14}, 12);
        g.fillPolygon(new int[] {66, 76, 79, 81, 81, 79, 77, 72, 72, 66},
                      new int[] {0, 0, 1, 3, 6, 8, 10, 10, 14, 14}, 10);
        g.setColor(Color.white);
        g.fillPolygon(new int[] {72, 75, 75, 72}, new int[] {4, 4, 6, 6}, 4);
        g.setColor(new Color(232, 49, 45));
        g.fillPolygon(new int[] {83, 88, 88, 83}, new int[] {0, 0, 3, 3}, 4);  // "i" dot
        g.fillPolygon(new int[] {83, 88, 88, 83}, new int[] {5, 5, 14, 14}, 4);  // "i" body
        g.setColor(Color.black);
        g.fillPolygon(new int[] {90, 90, 93, 95, 102, 104, 104, 102, 102, 97, 96,
                                 96, 98, 101, 103, 104, 104, 103, 94},
                      new int[] {11, 4,
                                 1,  0, 0, 1, 5, 5, 4, 4, 6, 8, 10, 10, 9, 9, 13, 14, 14},
                      19);  // "c"
        g.fillPolygon(new int[] {106, 121, 121, 117, 117, 110, 110, 106},
                      new int[] {0, 0, 4, 4, 14, 14, 4, 4}, 8);  // "t"
        g.fillPolygon(new int[] {123, 129, 129, 131, 134, 134, 140, 140, 136, 126, 123},
                      new int[] {0, 0, 8, 10, 8, 0, 0, 11, 14, 14, 11}, 11);  // "u"
        g.fillPolygon(new int[] {142, 152, 155, 157, 157, 156, 156, 159, 159, 153, 150,
                                 148, 148, 142},
                      new int[] {0, 0, 1, 3, 6, 7, 8, 12, 14, 14, 9, 9, 14, 14},
                      14);  // "r"
        g.setColor(Color.white);
        g.fillPolygon(new int[] {148, 151, 151, 148}, new int[] {4, 4, 6, 6}, 4);
        g.setColor(Color.black);
        g.fillPolygon(new int[] {160, 172, 172, 166, 166, 171, 171, 166, 166, 172,
                                 172, 160},
                      new int[] {0, 0, 3, 3, 5, 5, 8, 8, 10, 10, 14, 14}, 12);  // "e"
    }

    /**
     * Only the first error is kept; render then draws it in place of the view on every later call.
     */
    private void setError(String errorText, String errorDetail) {
        if (this.errorText != null)
            return;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
        needsRedraw = true;
    }

    /**
     * Draws the splash only on the first paint. After that, painting is left to the render thread
     * by setting needsRedraw.
     */
    public void paint(Graphics g) {
        if (splashPending) {
            splashPending = false;
            paintSplash(g);
        }
        needsRedraw = true;
    }

    /**
     * Draws the parts of the background image that lie around viewRect, and does nothing when
     * viewRect fills the panel. The strips are built once, after the image has fully loaded.
     */
    private void paintStrips(Graphics g) {
        if (backgroundImage == null || (viewRect.width == size().width && viewRect.height == size().height))
            return;
        int cx = bounds().width;
        int cy = bounds().height;
        if (bottomStrip == null && isLoaded(backgroundImage, this)) {
            // Example with a 400x300 panel and viewRect (20,30,360,240): top and bottom strips are
            // 400x30, with the bottom one at y=270; left and right strips are 20x300, with the
            // right one at x=380.
            bottomStrip = createImage(cx, cy - (viewRect.y + viewRect.height));
            Graphics g2 = bottomStrip.getGraphics();
            g2.setColor(bgColor);
            g2.fillRect(0, 0, cx, cy - (viewRect.y + viewRect.height));
            // Each strip is first filled with bgColor, then the full background is drawn at panel
            // size, shifted by the strip's offset, so the strip holds only its own slice.
            g2.drawImage(backgroundImage, 0, -(viewRect.y + viewRect.height),
                         cx, cy, this);
            g2.dispose();
            topStrip = createImage(cx, viewRect.y);
            g2 = topStrip.getGraphics();
            g2.setColor(bgColor);
            g2.fillRect(0, 0, cx, viewRect.y);
            g2.drawImage(backgroundImage, 0, 0, cx, cy, this);
            g2.dispose();
            leftStrip = createImage(viewRect.x, cy);
            g2 = leftStrip.getGraphics();
            g2.setColor(bgColor);
            g2.fillRect(0, 0, viewRect.x, cy);
            g2.drawImage(backgroundImage, 0, 0, cx, cy, this);
            g2.dispose();
            rightStrip = createImage(cx - (viewRect.x + viewRect.width), cy);
            g2 = rightStrip.getGraphics();
            g2.setColor(bgColor);
            g2.fillRect(0, 0,
                        cx - (viewRect.x + viewRect.width), cy);
            g2.drawImage(backgroundImage, -(viewRect.x + viewRect.width), 0, cx, cy, this);
            g2.dispose();
            // Once the strips hold the needed pixels, the loaded image data is dropped.
            backgroundImage.flush();
        }
        g.drawImage(topStrip, 0, 0, this);
        g.drawImage(leftStrip, 0, 0, this);
        g.drawImage(bottomStrip, 0, viewRect.y+viewRect.height, this);
        g.drawImage(rightStrip, viewRect.x+viewRect.width, 0, this);
    }

    /**
     * Without a background image, only the four margins around viewRect are filled with bgColor;
     * the view itself is drawn over the rest.
     */
    private void paintBackground(Graphics g) {
        g.setColor(bgColor);
        if (backgroundImage == null) {
            g.fillRect(0, 0, size().width, viewRect.y);
            g.fillRect(0, 0, viewRect.x, size().height);
            g.fillRect(viewRect.x+viewRect.width, 0,
                       size().width-(viewRect.x+viewRect.width), size().height);
            g.fillRect(0, viewRect.y+viewRect.height, size().width,
                       size().height-(viewRect.y+viewRect.height));
        }
    }

    /**
     * Calls paint directly rather than AWT's default update, which would clear the panel first.
     */
    public void update(Graphics g) {
        paint(g);
    }

    // Draw ring markers at the centers of visible hotspots.
    private void drawMarkers() {
        int[] screenPos = new int[2];
        float[] angles = new float[3];
        int cxl, cxr, cyl, cyr, i, dy;
        int dx, minDx, maxDx, minDy, maxDy, w;
        for (i=0; i<MAX_SPOTS; i++) {
            if (spots[i] == null || spots[i].visible == false)
                continue;
            if (Math.abs(spots[i].xMax - spots[i].xMin) > 0.95f &&
                Math.abs(spots[i].yMax - spots[i].yMin) > 0.95f)
                continue;
            uvToAngles((spots[i].xMax + spots[i].xMin) * 0.5f,
                       (spots[i].yMax + spots[i].yMin) * 0.5f, angles);
            // 1.22 rad is about 70 degrees. 5.0631857 is about 2*PI minus 1.22, so a yaw
            // difference near a full turn still counts as close, since yaw wraps at 0/2*PI.
            if (Math.abs(angles[0] - pitch) > 1.22F ||
                (Math.abs(angles[1] - yaw) > 1.22F &&
                 Math.abs(angles[1] - yaw) < 5.0631857F))
                continue;
            anglesToScreen(angles[1], angles[0], screenPos);
            cxl = cxr = screenPos[0];cyl = cyr = screenPos[1];
            // A 25x25 box around the centre is clipped to the buffer so the index stays in range.
            // A point behind the viewer sits at -10000: cxl clamps to 0, giving minDx 10000 and
            // maxDx 12, so no pixel is drawn.
            cxl -= 12; cxr += 12; cyl -=12; cyr += 12;
            if (cxl < 0)
                cxl = 0;
            if (cyl < 0)
                cyl = 0;
            if (cxr >= renderBuffer.width)
                cxr = renderBuffer.width-1;
            if (cyr >= renderBuffer.height)
                cyr = renderBuffer.height-1;
            minDx=cxl-screenPos[0];
            maxDx=cxr-screenPos[0];
            minDy=cyl-screenPos[1];
            maxDy=cyr-screenPos[1];
            w = renderBuffer.width;
            for (dy=minDy; dy<=maxDy; dy++) {
                for (dx=minDx; dx<=maxDx; dx++) {
                    int distSq = dx*dx+dy*dy;
                    // Squared radius 70..144 is an outer ring about 8.4 to 12 pixels from the
                    // centre; 6..36 is an inner ring about 2.4 to 6 pixels out.
                    if ((distSq <= 144 && distSq >= 70) || (distSq <= 36 && distSq >= 6))
                        renderBuffer.pixels[(screenPos[1]+dy)*w+screenPos[0]+dx] = 0xffff0000;
                }
            }
        }
    }

    // Pass the current mouse position to the visible hotspots.
    private void checkHotspotHit() {
        float[] uv = new float[2];
        screenToUv(curX - viewRect.x, curY - viewRect.y, uv);
        int[] screen = new int[2];
        float[] coord = new float[3];
        // Only spots with visible set are tried, in index order, and the first whose hover returns
        // true ends the search.
        for (int i=0; i<MAX_SPOTS; i++) {
            if (spots[i] == null || spots[i].visible == false)
                continue;
            uvToAngles((spots[i].xMax + spots[i].xMin) * 0.5f,
                       (spots[i].yMax + spots[i].yMin) * 0.5f, coord);
            anglesToScreen(coord[1], coord[0], screen);
            if (spots[i].hover(uv[0], uv[1], curX - viewRect.x, curY - viewRect.y, screen[0], screen[1], appletContext) == true)
                return;
        }
    }

    public boolean mouseDown(Event event, int x, int y) {

        // Any press ends the auto spin and starts a drag that run() turns into panning or zooming
        // on each tick.
        idle = true;
        dragging = true;
        downX = x;
        curX = x;
        prevX = x;
        downY = y;
        curY = y;
        prevY = y;
        return true;
    }

    public boolean mouseDrag(Event event, int x, int y) {
        // prevX and prevY are left at the press point, so nudge pans by the distance from where
        // the drag began.
        if (dragging) {
            curX = x;
            curY = y;
        }
        needsRedraw = true;
        return true;
    }

    public boolean mouseMove(Event event, int x, int y) {
        curX = x;
        prevX = x;
        curY = y;
        prevY = y;
        // Redrawing on a plain move matters only for hotspot hover, so it happens only while
        // hotspots are on.
        if (hotspotsOn)
            needsRedraw = true;
        return true;
    }

    public boolean mouseUp(Event event, int x, int y) {
        dragging = false;
        curX = x;
        curY = y;
        // Distinguish between a click and dragging.
        if (Math.abs(curX - downX) < 3 && Math.abs(curY - downY) < 3) {
            if (viewRect.inside(x, y) == false)
                return true;
            if (hotspotsOn) {
                float[] uv = new float[2];
                screenToUv(curX - viewRect.x, curY - viewRect.y, uv);
                int[] screen = new int[2];
                float[] coord = new float[3];
                // Order matters: a hotspot takes the click first, then ending the intro, and only
                // then does the click zoom according to navMode.
                for (int i=0; i<MAX_SPOTS; i++) {
                    // Unlike checkHotspotHit, spots here are not filtered by visible.
                    if (spots[i] == null)
                        continue;
                    uvToAngles((spots[i].xMax + spots[i].xMin) * 0.5f,
                               (spots[i].yMax + spots[i].yMin) * 0.5f, coord);
                    anglesToScreen(coord[1], coord[0], screen);
                    if (spots[i].follow(uv[0], uv[1], curX - viewRect.x, curY - viewRect.y, screen[0], screen[1], appletContext, baseUrl) == true)
                        return true;
                }
            }
            // Stop intro animation.
            if (introDone == false && controlBar != null && !controlBar.isIntroDone()) {
                introDone = true;
                controlBar.endIntro();
                return true;
            }

            if (navMode == 0)
                zoomIn();
            else if (navMode == 1)
                zoomOut();
        }
        needsRedraw = true;
        return true;
    }

    public boolean mouseExit(Event event, int x, int y) {
        // Under these two PlatformFlags settings, leaving the panel ends the drag, which stops
        // run() from panning or zooming further.
        if (PlatformFlags.releaseLostOutside && PlatformFlags.systemDoubleBuffered == false)
            dragging = false;
        needsRedraw = true;
        return true;
    }

    public boolean keyUp(Event event, int key) {
        keyPanning = false;
        needsRedraw = true;
        // Returning false lets containers see the key release too.
        return false;
    }

    public boolean keyDown(Event event, int key) {
        // Any key, handled or not, stops the auto spin.
        idle = true;

        switch ((char) key) {
            // Each arrow press moves the view by 0.1*fov; e.g. 0.087 rad at the default 50-degree
            // fov.
            case Event.DOWN:
                nudge(DIR_DOWN);
                keyPanning = true;
                return true;
            case Event.UP:
                nudge(DIR_UP);
                keyPanning = true;
                return true;
            case Event.LEFT:
                nudge(DIR_LEFT);
                keyPanning = true;
                return true;
            case Event.RIGHT:
                nudge(DIR_RIGHT);
                keyPanning = true;
                return true;
            case 'A': case 'a': case Event.PGUP:
                zoomIn();
                keyPanning = true;
                return true;
            case 'z': case 'Z': case Event.PGDN:
                zoomOut();
                keyPanning = true;
                return true;
            case 'v': case 'V':
                resetView();
                return true;
            case 'i': case 'I':
                openInfo();
                return true;
            case 'h': case 'H':
                hotspotsOn = !hotspotsOn;
                if (controlBar != null)
                    controlBar.setButtonState(1, hotspotsOn == true ? 3 : 4);
                needsRedraw = true;
                return true;
            case '\n':
                // Enter acts like a click on the hotspot under the pointer, and as with mouseUp,
                // the visible flag is not checked.
                if (!viewRect.inside(curX, curY) || hotspotsOn == false)
                    return true;
                float[] uv = new float[2];
                screenToUv(curX - viewRect.x, curY - viewRect.y, uv);
                int[] screen = new int[2];
                float[] coord = new float[3];
                for (int i=0; i<MAX_SPOTS; i++) {
                    if (spots[i] == null)
                        continue;
                    uvToAngles((spots[i].xMax + spots[i].xMin) * 0.5f,
                               (spots[i].yMax + spots[i].yMin) * 0.5f, coord);
                    anglesToScreen(coord[1], coord[0], screen);
                    if (spots[i].follow(uv[0], uv[1], curX - viewRect.x, curY - viewRect.y, screen[0], screen[1], appletContext, baseUrl) == true)
                        return true;
                }
                return true;
        }

        // Update mode according to keyboard modifiers if we don't handle keyDown.
        if (event.shiftDown())
            setCursorMode(0);
        else if (event.controlDown())
            setCursorMode(1);
        else {
            if (controlBar != null)
                setCursorMode(controlBar.getMode());
            else
                setCursorMode(2);
        }

        // Let parent(s) handle additional keyDown events.
        return false;
    }

    // Update mode according to keyboard modifiers.
    public boolean handleEvent(Event event) {
        // Runs for every event before normal dispatch, so holding Shift or Ctrl switches the click
        // action at once. With no control bar and no modifier it picks mode 0.
        if (event.shiftDown())
            setCursorMode(0);
        else if (event.controlDown())
            setCursorMode(1);
        else {
            if (controlBar != null)
                setCursorMode(controlBar.getMode());
            else
                setCursorMode(0);
        }
        return super.handleEvent(event);
    }

    /**
     * Changes the view by a drag offset or a fixed key step, then puts it back through setView so
     * all limits apply again. Roll is always reset to 0.
     */
    private void nudge(int dir) {
        idle = true;
        float stepPitch, stepYaw;
        float[] angles = new float[3];
        stepPitch = 0;
        stepYaw = 0;
        float f = getFov();
        getView(angles);
        if (dragging) {
            // Screen y grows downward, so it is inverted to make dragging up raise the pitch.
            float x = curX - prevX;
            float y = prevY - curY;
            // Offsets are divided by the half size and squared with their sign kept, so small
            // drags pan slowly. Example: halfWidth 200 and 100 px right gives 0.5, then 0.25,
            // times 0.3*0.8727, about 0.065 rad per 10 ms tick.
            x /= halfWidth;
            if (x < 0)
                x = x * -x;
            else
                x = x * x;
            y /= halfHeight;
            if (y < 0)
                y = y * -y;
            else
                y = y * y;
            y = y * 0.3f * f;
            x = x * 0.3f * f;
            angles[0] += y;
            angles[1] += x;

        } else {
            switch (dir) {
                case DIR_UP:
                    stepPitch += 0.1f;
                    break;
                case DIR_LEFT:
                    stepYaw -= 0.1f;
                    break;
                case DIR_RIGHT:
                    stepYaw += 0.1f;
                    break;
                case DIR_DOWN:
                    stepPitch -= 0.1f;
                    break;
            }
            // Steps scale with fov, so a zoomed-in view pans by fewer degrees per key press.
            angles[0] += stepPitch * f;
            angles[1] += stepYaw * f;
        }
        angles[2] = 0;
        setView(angles);

        needsRedraw = true;
    }

    // Render the current view.
    public void render() {
        if (viewRect == null)
            return;
        // Draw error text instead of the view and return.
        if (errorText != null) {
            // The error is drawn straight onto the panel's current Graphics, centred in viewRect;
            // the detail line goes one font height lower.
            Graphics g = getGraphics();
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.white);
            g.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
            g.setColor(Color.black);
            g.drawString(errorText, viewRect.x + (viewRect.width >> 1) -
                         (fm.stringWidth(errorText) >> 1), viewRect.y + (viewRect.height >> 1));
            if (errorDetail != null)
                g.drawString(errorDetail, viewRect.x + (viewRect.width >> 1) -
                             (fm.stringWidth(errorDetail) >> 1),
                             viewRect.y + (viewRect.height >> 1) + fm.getHeight());
            g.dispose();
            return;
        }

        // Allocate double-buffer image.  Assume size() stays fixed.
        if ((backgroundOnTop && buffer == null) ||
            (!PlatformFlags.systemDoubleBuffered && PlatformFlags.drawOffscreen && buffer == null))
            buffer = createImage(size().width, size().height);

        // Allocate rendering buffer.
        if (renderBuffer == null) {
            // Allocated once at viewRect size; the half sizes set here feed setFov, the
            // projections and rasterizing, so those give no valid results before this first runs.
            try {
                renderBuffer = new RenderBuffer(viewRect.width, viewRect.height);
            } catch (Exception e) {
                setError("Not enough memory to display the panorama.", null);
                return;
            }
            halfWidth = viewRect.width * 0.5f;
            halfHeight = viewRect.height * 0.5f;
            viewWidth = viewRect.width;
            viewHeight = viewRect.height;
        }

        // Keep trying to get image data if 1st attempt failed.
        if (ivrLoading && ivrTracker != null) {
            // Complete: copy the pixels and drop the Image and tracker. Errored: record a message
            // and stop. Otherwise, copy what has arrived so the view fills in while loading and
            // ask for another frame.
            if ((ivrTracker.statusAll(true)&MediaTracker.COMPLETE) != 0) {
                grabPixels();
                ivrLoading = false;
                ivrTracker = null;
                ivrImage.flush();
                ivrImage = null;
                System.gc();
            } else if ((ivrTracker.statusAll(true)&MediaTracker.ERRORED) != 0) {
                ivrLoading = false;
                ivrTracker = null;
                ivrImage.flush();
                ivrImage = null;
                System.gc();
                setError("Could not load the ivr file.",
                         "Verify that the URL is correct in the html file.");
                return;
            } else {
                // Still loading; grab what has arrived and try again later.
                grabPixels();
                needsRedraw = true;
            }
        }
        if (pixels == null)
            return;

        // Project image onto grid and fill the view.
        try {
            // projectGrid returns false when there is no buffer or image, or when the buffer has
            // no area; nothing is copied to the screen then.
            if (projectGrid() == false)
                return;
            if (hotspotsOn == true) {
                drawMarkers();
                checkHotspotHit();
            }
            renderBuffer.newPixels();
        } catch (Exception e) {
            // ignore rendering errors
        }

        // Possibly use double-buffering.
        Graphics g = getGraphics();
        Graphics g2;
        // Draws straight to the screen unless the background goes on top or the platform flags ask
        // for offscreen drawing; in those cases everything goes into buffer and is copied in one
        // drawImage.
        if (!backgroundOnTop && (PlatformFlags.systemDoubleBuffered || !PlatformFlags.drawOffscreen))
            g2 = g;
        else
            g2 = buffer.getGraphics();

        paintBackground(g2);
        if (backgroundImage != null && !backgroundOnTop)
            paintStrips(g2);
        g2.drawImage(renderBuffer.image, viewRect.x, viewRect.y,
                     viewRect.width, viewRect.height, null);
        // The background is drawn last over the whole panel, so only its transparent parts show
        // the view under it.
        if (backgroundOnTop) {	// double-buffered background image
            g2.drawImage(backgroundImage, 0, 0, size().width, size().height, this);
            g2.dispose();	// flush g2 before drawing buffer
            g.drawImage(buffer, 0, 0, null);
        } else if (!PlatformFlags.systemDoubleBuffered && PlatformFlags.drawOffscreen) {
            g2.dispose();	// flush g2 before drawing buffer
            g.drawImage(buffer, 0, 0, null);
        }
        g.dispose();
    }

    /**
     * Only stores the values; resetView and the auto spin in run() apply them.
     */
    public void setHome(float pitch, float yaw, float roll, float fov) {
        homePitch = pitch;
        homeYaw = yaw;
        homeRoll = roll;
        homeFov = fov;
    }

    public void setCursorMode(int mode) {
        navMode = mode;

        if (frame == null)
            return;
        // Modes 0 and 1 (zoom in and out) show a crosshair; every other mode shows the default
        // cursor.
        switch (navMode) {
            case 0:
                frame.setCursor(Frame.CROSSHAIR_CURSOR);
                break;
            case 1:
                frame.setCursor(Frame.CROSSHAIR_CURSOR);
                break;
            case 2:
                frame.setCursor(Frame.DEFAULT_CURSOR);
                break;
            default:
                frame.setCursor(Frame.DEFAULT_CURSOR);
                break;
        }
    }

    /**
     * Blocks the caller until the image finishes loading or fails, using a new tracker each call;
     * false for null, an interrupt or a load error.
     */
    private boolean isLoaded(Image image, Component component) {

        if (image == null)
            return false;
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(image, 1);
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            return false;
        }
        if (tracker.isErrorAny())
            return false;
        return true;
    }

    // Convert a screen position to normalized texture coordinates of the panorama.
    private void screenToUv(int scrnX, int scrnY, float[] uv) {
        float x, y, fovy, fovx;
        x = scrnX / viewWidth;
        y = scrnY / viewHeight;
        fovy = fov * 0.5f;
        fovx = (float)Math.atan(Math.tan(fovy) * halfWidth / halfHeight);
        x = (x - 0.5f) * 2;
        // Values within 0.005 of the centre snap to 0, so the centre maps exactly to the view
        // direction.
        if (x < 0.005 && x > -0.005) x = 0;
        y = (0.5f - y) * 2;
        if (y < 0.005 && y > -0.005) y = 0;
        float cp, sp, tanFovy;
        float px, py, pz, dist, lon, lat;
        cp = cosPitch;
        sp = sinPitch;
        tanFovy = (float)Math.tan(fovy);
        px = cp - tanFovy * y * sp;
        py = sp + tanFovy * y * cp;
        pz = (float)Math.tan(fovx) * x;
        // px near 0 would divide by almost 0; lon is set to 0. For px < 0 the ray points backward,
        // so PI is added to reach the correct half-turn.
        if (px < 0.0001F && px > -0.0001F) {
            lon = 0;
        }else if (px < 0) {
            lon = (float)Math.atan(pz / px) + PI;
        }else
            lon = (float)Math.atan(pz / px);
        dist = px / (float)Math.cos(lon);

        if (dist < 0.0001F && dist > -0.0001F) {
            if (py > 0)
                lat = HALF_PI;
            else
                lat = -HALF_PI;
        }else
            lat = (float)Math.atan(py / dist);
        lon += yaw;
        // A latitude past a limit is reflected back across the pole.
        if (lat <= latMin) {
            lat = -lat - PI;
        }else if (lat > latMax) {
            lat = PI - lat;
        }
        if (lonMax-lonMin < 0.001F) {
            if (lon < 0) {
                lon += TWO_PI;
            }else
            if (lon > TWO_PI) {
                lon -= TWO_PI;
            }
        }
        float[] anglesOut = new float[2];
        anglesToUv(lon, lat, anglesOut);
        float[] anglesMin = new float[2];
        float[] anglesMax = new float[2];
        // u and v are normalised by the uv of the two corner limits. Example for a full sphere:
        // min (0,-PI/2) and max (2*PI,PI/2) give u = lon/(2*PI) and v = (PI/2-lat)/PI, so lat 0
        // gives v 0.5.
        if (lonMax-lonMin < 0.001F) {
            anglesToUv(0, latMin, anglesMin);
            anglesToUv(TWO_PI, latMax, anglesMax);
        }else{
            anglesToUv(lonMin, latMin, anglesMin);
            anglesToUv(lonMax, latMax, anglesMax);
        }
        if (Math.abs(anglesMax[0] - anglesMin[0]) > 1e-06F) {
            uv[0] = (anglesOut[0] - anglesMin[0])/(anglesMax[0]-anglesMin[0]);
            uv[1] = (anglesMax[1]-anglesOut[1])/(anglesMax[1]-anglesMin[1]);
            return;
        }
        // When the limits give almost the same u, the projection's raw values are returned
        // unnormalised.
        uv[0] = anglesOut[0];
        uv[1] = anglesOut[1];
    }

    /**
     * Undoes screenToUv' normalization, turning 0..1 texture coordinates into radians.
     * lonlat[0] is latitude (pitch) and lonlat[1] longitude (yaw).
     */
    private void uvToAngles(float x, float y, float[] lonlat) {
        float[] anglesMin = new float[2];
        float[] anglesMax = new float[2];
        anglesToUv(lonMin, latMin, anglesMin);
        if (lonMax-lonMin < 0.001F)
            anglesToUv(TWO_PI, latMax, anglesMax);
        else
            anglesToUv(lonMax, latMax, anglesMax);
        // Otherwise the coordinates are used unchanged.
        if (Math.abs(anglesMax[0] - anglesMin[0]) > 1e-06F) {
            // Reverse of screenToUv's normalisation. Example for a full sphere: x 0.25 gives lon
            // PI/2, and y 0.5 gives lat 0.
            x = x * (anglesMax[0] - anglesMin[0]) + anglesMin[0];
            y = anglesMax[1] - y * (anglesMax[1]-anglesMin[1]);
        }
        projectToAngles(x, y, lonlat);
    }

    /**
     * Reverse of anglesToUv: turns projection-space coordinates back into lat (index 0) and lon
     * (index 1) in radians.
     */
    private void projectToAngles(float u, float v, float[] lonlat) {
        if (projection == PROJ_SPHERE) {
            lonlat[0] = v;
            lonlat[1] = u;
        }
        else if (projection == PROJ_CYLINDER) {
            float tanLatMax = (float)Math.tan(latMax);
            lonlat[1] = u;	// lon

            // Calculate latitude (non-linear).
            if (v > tanLatMax)
                lonlat[0] = HALF_PI - (float)Math.atan(-(v-tanLatMax-1) / tanLatMax);
            else
            if (v < -tanLatMax)
                lonlat[0] = (float)Math.atan((v+tanLatMax+1) / tanLatMax) - HALF_PI;
            else
                lonlat[0] = (float)Math.atan(v);
        }
        else if (projection == PROJ_CUBE){
            float diff, d, x, y, z;
            diff = 0.16666667F;
            // The v band picks the cube face, in sixths; u and the offset within the band give the
            // point on that face. Example: v 0.4165 and u 0.5 give z=1 and x=y=0 (roughly), so lat
            // 0 and lon 0.
            if (v > 0.833F) {//-y
                d = v-0.833F;y = -1.0F;
                x = 2*u-1.0F;z = 2*d/diff-1.0F;
            }else
            if (v > 0.667F) {//+y
                d = v-0.667F;y = 1.0F;
                x = 2*u-1.0F;z = 1-2*d/diff;
            }else
            if (v > 0.5F) {//-x
                d = v-0.5F;x = -1.0F;
                y = 1-2*d/diff;z = 1-2*u;
            }else
            if (v > 0.333F) {//+z
                d = v-0.333F;z = 1.0F;
                x = 1-2*u;y = 1-2*d/diff;
            }else
            if (v > 0.167F) {//+x
                d = v-0.167F;x = 1.0F;
                y = 1-2*d/diff;z = 2*u-1.0F;
            }else {//-z
                d = v;z = -1.0F;
                x = 2*u-1.0F;y = 1-2*d/diff;
            }
            lonlat[0] = (float)Math.atan2(y, (float)Math.sqrt(x*x+z*z));
            lonlat[1] = (float)Math.atan2(-x, z);
        }
    }

    // Convert angles in model space to a pixel position in view space.
    private void anglesToScreen(float lon, float lat, int[] screen) {
        float x, y, a, fovy, fovx, tanFov, tanLat, cosA;

        fovy = fov * 0.5f;
        fovx = (float)Math.atan(Math.tan(fovy) * halfWidth / halfHeight);
        // Maps lon and lat to view pixels, relative to viewRect and not the panel. A point
        // behind the viewer is put at -10000, so no pointer comes within a marker's ring of it.
        a = lon - yaw;
        tanFov = (float)Math.tan(fovy);
        tanLat = (float)Math.tan(lat);
        cosA = (float)Math.cos(a);
        // A non-positive depth means the point is behind the viewer.
        if (cosA * cosPitch + tanLat * sinPitch <= 0) {
            screen[0] = screen[1] = -10000;
            return;
        }
        y = (tanLat * cosPitch - sinPitch * cosA) / ((cosA * cosPitch + tanLat * sinPitch) * tanFov);
        x = (float)Math.tan(a) * (cosPitch - tanFov * y * sinPitch) / (float)Math.tan(fovx);
        screen[0] = (int)(viewWidth * (x / 2 + 0.5f));
        screen[1] = (int)(viewHeight * (0.5f - y / 2));
    }

    /**
     * Maps lon and lat to the projection's own texture space: raw radians for the sphere, tan(lat)
     * height for the cylinder, and a face sixth plus position on the face for the cube.
     */
    private void anglesToUv(float lon, float lat, float[] anglesOut) {
        if (projection == PROJ_SPHERE) {
            anglesOut[0] = lon;
            anglesOut[1] = lat;
        }
        else if (projection == PROJ_CYLINDER) {
            anglesOut[0] = lon;
            float tanLatMax = (float)Math.tan(latMax);
            // Calculate latitude (non-linear).
            if (lat > latMax)
                anglesOut[1] = tanLatMax+1-tanLatMax*(float)Math.tan(HALF_PI-lat);
            else
            if (lat < -latMax)
                anglesOut[1] = -tanLatMax-(1-tanLatMax*(float)Math.tan(HALF_PI+lat));
            else
                anglesOut[1] = (float)Math.tan(lat);
        }
        else if (projection == PROJ_CUBE){
            float slat, clat, x, z, hx, hy, hz, major, scale;
            int face;
            slat = (float)Math.sin(lat);
            clat = (float)Math.cos(lat);
            // Direction vector (x, slat, z) with lon 0 on +z. The face is the axis with the
            // largest absolute component; faces 0..5 are -z, +x, +z, -x, +y, -y.
            x = -clat* (float)Math.sin(lon);
            z = clat* (float)Math.cos(lon);
            // Pick the cube face along the dominant axis.
            major = x;
            if (major<0) face = 3;
            else face = 1;
            if (Math.abs(slat) > Math.abs(major)) {
                major = slat;
                if (major<0) face = 5;
                else face = 4;
            }
            if (Math.abs(z) > Math.abs(major)) {
                major = z;
                if (major<0) face = 0;
                else face = 2;
            }
            // Dividing by the largest component puts the point on the face, with each coordinate
            // in -1..1. Example: lon 0 and lat 0 give face 2, u 0.5 and v 0.0835+0.333.
            scale = 1/Math.abs(major);
            hx = x*scale;
            hy = slat*scale;
            hz = z*scale;
            switch (face) {
                case 0:
                    anglesOut[0] = (hx+1)*0.5F;
                    anglesOut[1] = (-hy+1)*0.5F*0.167F;
                    break;
                case 1:
                    anglesOut[0] = (hz+1)*0.5F;
                    anglesOut[1] = (-hy+1)*0.5F*0.167F+0.167F;
                    break;
                case 2:
                    anglesOut[0] = (-hx+1)*0.5F;
                    anglesOut[1] = (-hy+1)*0.5F*0.167F+0.333F;
                    break;
                case 3:
                    anglesOut[0] = (-hz+1)*0.5F;
                    anglesOut[1] = (-hy+1)*0.5F*0.167F+0.5F;
                    break;
                case 4:
                    anglesOut[0] = (hx+1)*0.5F;
                    anglesOut[1] = (-hz+1)*0.5F*0.167F+0.667F;
                    break;
                case 5:
                    anglesOut[0] = (hx+1)*0.5F;
                    anglesOut[1] = (hz+1)*0.5F*0.167F+0.833F;
                    break;
            }
        }
    }

    private float clampFloat(float num, float min, float max) {
        return num < min ? min : (num > max ? max : num);
    }

    private int clampInt(int num, int min, int max) {
        return num < min ? min : (num > max ? max : num);
    }

    /**
     * Stores the angles, then enforces every limit in order: yaw range, pitch in plus or minus
     * PI/2, the lon range, a wrap into 0..2*PI, then pitch range. Clamps use the current fov, so
     * set fov first when both change.
     */
    public void setView(float[] angles) {
        // Sanitize angle components and make orientation consistent.
        float maxFov = fov * 0.5f;
        // Save angles.
        pitch = angles[0];
        yaw = angles[1];
        roll = angles[2];

        if (Math.abs(yawMax-yawMin) > 0.001F) {
            yaw = clampFloat(yaw, yawMin, yawMax);
        }

        if (pitch > HALF_PI)
            pitch = HALF_PI;
        if (pitch < -HALF_PI)
            pitch = -HALF_PI;

        // With a partial lon range, the whole horizontal view plus 0.1 rad stays inside it. If the
        // range is too narrow for both sides, yaw falls back to its middle, (lonMax+lonMin)/2.
        if (lonMax-lonMin > 0.001F) {
            // Half the horizontal fov. Example: lonMin 0, lonMax 3, fov 0.8 at 4:3 gives 0.533;
            // yaw 2.6 fails 2.6+0.533 <= 2.9 and becomes 2.367.
            float fovRatio = maxFov * (halfWidth / halfHeight);
            if (yaw + fovRatio > lonMax - 0.1F)
                yaw = lonMax - fovRatio - 0.1F;
            if (yaw - fovRatio < lonMin + 0.1F)
                yaw = lonMin + fovRatio + 0.1F;
            if (yaw > lonMax || yaw < lonMin)
                yaw = (lonMax+lonMin) / 2;
        }
        while (yaw < 0)
            yaw += TWO_PI;
        while (yaw > TWO_PI)
            yaw -= TWO_PI;
        // Keeps the top edge of the view (pitch plus half the fov) below pitchMax, and the bottom
        // edge above pitchMin; each applies only when its limit is inside plus or minus PI/2.
        if (pitchMax < HALF_PI && pitch + maxFov > pitchMax-0.0001F)
            pitch = pitchMax - maxFov - 0.0001F;
        if (pitchMin > -HALF_PI && pitch - maxFov < pitchMin+0.0001F)
            pitch = pitchMin + maxFov + 0.0001F;
        // These are cached for screenToUv and anglesToScreen and are current only after
        // setView.
        cosPitch = (float)Math.cos(pitch);
        sinPitch = (float)Math.sin(pitch);
    }

    /**
     * Clamps the vertical fov, in this order, to minFov, 2.094 rad (120 degrees), the latitude
     * range and the pitch range. It then converts to horizontal fov and shrinks fov so that stays
     * within 120 degrees and the lon and yaw ranges.
     */
    public void setFov(float newFov) {
        fov = newFov;
        if (fov < minFov)
            fov = minFov;
        if (fov > 2.094F)
            fov = 2.094F;
        if (fov > latMax-latMin-0.0001F)
            fov = (latMax-latMin)-0.0001F;
        if (fov > pitchMax-pitchMin-0.0001F)
            fov = (pitchMax-pitchMin)-0.0001F;
        // Horizontal field of view.
        float hfov = fov*halfWidth/halfHeight;
        if (hfov > 2.094F) {
            hfov = 2.094F;
            fov = hfov*halfHeight/halfWidth;
        }
        if (lonMax-lonMin > 0.05F)
            if (hfov > (lonMax-lonMin)-0.05F) {
                hfov = (lonMax-lonMin)-0.05F;
                fov = hfov*halfHeight/halfWidth;
            }
        if (yawMax-yawMin > 0.05F)
            if (hfov > yawMax-yawMin-0.05F) {
                hfov = yawMax-yawMin-0.05F;
                fov=hfov*halfHeight/halfWidth;
            }
    }

    // Project the grid into view space and rasterize its quads.
    private synchronized boolean projectGrid() {
        if (renderBuffer == null || pixels == null)
            return false;
        if (renderBuffer.height <= 0 || renderBuffer.width <= 0)
            return false;
        // scaleY maps the top edge of the view to 1. Example: fov 0.8727 gives tan(0.436)=0.466
        // and scaleY 2.145, so a point at depth 1 and height 0.466 lands at y=1. scaleX divides by
        // the aspect ratio.
        float scaleY = 1.0f / (float)Math.tan(fov * 0.5f);
        float scaleX = scaleY / (halfWidth / halfHeight);
        float cosY = (float)Math.cos(yaw);
        float sinY = (float)Math.sin(yaw);
        float cosP = (float)Math.cos(pitch);
        float sinP = (float)Math.sin(pitch);
        float cosR = (float)Math.cos(roll);
        float sinR = (float)Math.sin(roll);

        // Grid slots hold [0..2] the model point, [3..4] texture u,v in 0..1, and [5..7] the
        // rotated point, which becomes screen x, y and depth after projection. gridRows is the
        // first index and gridCols the second.
        for (int row=0; row<gridRows; row++) {
            for (int col=0; col<gridCols; col++) {
                // Yaw-rotation.
                grid[row][col][5] = -(cosY * grid[row][col][0] +
                                      sinY * grid[row][col][2]);

                // Pitch.
                grid[row][col][6] = grid[row][col][1];
                grid[row][col][7] = cosY * grid[row][col][2] -
                    sinY * grid[row][col][0];
                float ry = grid[row][col][6];
                float rz = grid[row][col][7];
                grid[row][col][6] = cosP * ry - sinP * rz;
                grid[row][col][7] = cosP * rz + sinP * ry;

                // Roll.
                float rx = grid[row][col][5];
                ry = grid[row][col][6];
                grid[row][col][5] = cosR * rx - sinR * ry;
                grid[row][col][6] = cosR * ry + sinR * rx;

                // Project onto 3D screen.
                if (grid[row][col][7] > 0.1f) {
                    grid[row][col][5] = grid[row][col][5] * scaleX / grid[row][col][7];
                    grid[row][col][6] = grid[row][col][6] * scaleY / grid[row][col][7];
                }
            }
        }
        for (int row=0; row<grid.length-1; row++) {
            // Skip the seams between cube faces, which are square: gridCols rows each.
            if (projection == PROJ_CUBE && ((row+1)%gridCols) == 0)
                continue;
            for (int col=0; col<grid[0].length-1; col++) {
                if (grid[row][col][7] < 0.1f ||	// current
                    grid[row][col+1][7] < 0.1f || grid[row+1][col][7] < 0.1f || // its neighbors
                    grid[row+1][col+1][7] < 0.1f)
                    continue;
                // Vertices go round the quad: (row,col), (row,col+1), (row+1,col+1), (row+1,col),
                // each with screen x, y and texture u, v.
                polygon.vertexCount = 4;
                polygon.vertices[0][0] = grid[row][col][5];
                polygon.vertices[0][1] = grid[row][col][6];
                polygon.vertices[0][2] = grid[row][col][3];
                polygon.vertices[0][3] = grid[row][col][4];
                polygon.vertices[1][0] = grid[row][col+1][5];
                polygon.vertices[1][1] = grid[row][col+1][6];
                polygon.vertices[1][2] = grid[row][col+1][3];
                polygon.vertices[1][3] = grid[row][col+1][4];
                polygon.vertices[2][0] = grid[row+1][col+1][5];
                polygon.vertices[2][1] = grid[row+1][col+1][6];
                polygon.vertices[2][2] = grid[row+1][col+1][3];
                polygon.vertices[2][3] = grid[row+1][col+1][4];
                polygon.vertices[3][0] = grid[row+1][col][5];
                polygon.vertices[3][1] = grid[row+1][col][6];
                polygon.vertices[3][2] = grid[row+1][col][3];
                polygon.vertices[3][3] = grid[row+1][col][4];
                rasterizePolygon(polygon);
            }
        }
        return true;
    }

    // Scan-convert and render (texture map) a single polygon with a solid pixel array.
    private void rasterizePolygon(TexturedPolygon poly) {
        int edges, row, top;
        int left, right, leftEnd, rightEnd, leftNext, rightNext;
        float fx, fy;
        float minX, minY, maxX, maxY;
        top = row = left = right = 0;
        edges = poly.vertexCount;
        minY = minX = 1000000;maxY = maxX = -1000000;
        for (left=0; left<edges; left++) {
            // Normalised screen -1..1 becomes pixels with y flipped, and u, v become texel
            // positions. Example: halfWidth 200 maps x -1 to 0 and x 1 to 400.
            poly.vertices[left][0] = poly.vertices[left][0]*halfWidth + halfWidth;
            poly.vertices[left][1] = -poly.vertices[left][1]*halfHeight + halfHeight;
            poly.vertices[left][2] = poly.vertices[left][2]*(imageWidth-1);
            poly.vertices[left][3] = poly.vertices[left][3]*(imageHeight-1);
            if (poly.vertices[left][0] < minX)
                minX = poly.vertices[left][0];
            if (poly.vertices[left][0] > maxX)
                maxX = poly.vertices[left][0];
            if (poly.vertices[left][1] < minY) {
                minY = poly.vertices[left][1];
                // top remembers the topmost vertex; both edge walks start from it.
                top = left;
            }
            if (poly.vertices[left][1] > maxY)
                maxY = poly.vertices[left][1];
        }
        // A polygon entirely outside the view is dropped before any edge setup.
        if (minX > viewWidth || minY > viewHeight || maxX < 0 || maxY < 0)
            return;
        left = right = row = top;
        edges = poly.vertexCount;
        fy = minY;
        // Rows are sampled at pixel centres, so the first row is the first centre at or below
        // minY. Example: minY 10.2 gives 9.7, then 9, then 10.
        fy -= 0.5f;
        int firstRow, endRow;
        firstRow = (int)fy;
        if (fy > 0)
            firstRow++;
        row = firstRow;
        leftEnd = rightEnd = firstRow - 1;
        // Rows at or past endRow end the polygon.
        endRow = renderBuffer.height;

        while (true) {
            // edges counts the edges not yet used; a quad has four. Each side takes edges until
            // its end row passes the current row, and drawing stops when all are used.
            if (edges <= 0)
                return;
            while (leftEnd <= row && edges > 0) {
                edges--;
                // The left walk goes backward through the vertices and the right walk forward;
                // which side is really on the left is sorted out per row below.
                leftNext = left-1;
                if (leftNext < 0)
                    leftNext = poly.vertexCount-1;
                computeEdge(poly.vertices[left], poly.vertices[leftNext], leftPos, leftStep, row);
                fx = poly.vertices[leftNext][1] + 0.5f;
                // The edge ends at the row whose centre reaches the next vertex's y; the decrement
                // makes the cast round down for negative values too.
                leftEnd = (int)fx;
                if (fx < 0)
                    leftEnd--;
                left = leftNext;
            }
            while (rightEnd <= row && edges > 0) {
                edges--;
                rightNext = right+1;
                if (rightNext >= poly.vertexCount)
                    rightNext = 0;
                computeEdge(poly.vertices[right], poly.vertices[rightNext], rightPos, rightStep, row);
                fx = poly.vertices[rightNext][1] + 0.5f;
                rightEnd = (int)fx;
                if (fx < 0)
                    rightEnd--;
                right = rightNext;
            }
            for (; row < leftEnd && row < rightEnd && row < endRow; row++) {
                // Rows above the buffer are still stepped so the edges stay correct, but they are
                // not drawn.
                if (row >= 0 ) {
                    // The winding can go either way, so the span is drawn from whichever edge is
                    // further left.
                    if (leftPos[0] < rightPos[0])
                        drawScanline(row, leftPos, rightPos);
                    else
                        drawScanline(row, rightPos, leftPos);
                }
                leftPos[0] += leftStep[0];
                rightPos[0] += rightStep[0];
                leftPos[1] += leftStep[1];
                rightPos[1] += rightStep[1];
                leftPos[2] +=  leftStep[2];
                rightPos[2] +=  rightStep[2];
            }
            if (row >= endRow)
                return;
        }
    }

    /**
     * Sets up linear interpolation of x, u and v along edge A to B, per row, starting at row's
     * pixel centre. A horizontal edge uses dy 1 to avoid dividing by zero. Example: A.y 10.2, B.y
     * 20.2, x 0 to 10 gives step 1; row 10 gives pos 0.3.
     */
    private void computeEdge(float[] A, float[] B, float[] pos, float[] step, int row) {
        float dy, delta;
        dy = B[1] - A[1];
        if (dy == 0)
            dy = 1;
        delta = row + 0.5f - A[1];
        dy = 1.0f / dy;
        step[0] = (B[0] - A[0]) * dy;
        pos[0] = A[0] + (step[0] * delta);
        step[1] = (B[2] - A[2]) * dy;
        pos[1] = A[2] + (step[1] * delta);
        step[2] = (B[3] - A[3]) * dy;
        pos[2] = A[3] + (step[2] * delta);
    }

    // Copy one scanline from the source image to the destination.
    private void drawScanline(int row, float[] leftPos, float[] rightPos) {
        float fx;
        int xStart, xEnd;
        float dx, delta, dxinv;
        fx = leftPos[0] - 0.5f;
        xStart = (int)fx;
        if (fx > 0)
            xStart++;
        fx = rightPos[0] - 0.5f;
        xEnd = (int)fx;
        if (fx < 0)
            xEnd--;
        if (xStart > xEnd)
            return;
        // Clipping happens before delta is computed, so a span cut at column 0 starts with the
        // texel for column 0.
        if (xStart < 0)
            xStart = 0;
        if (xEnd >= renderBuffer.width)
            xEnd = renderBuffer.width - 1;
        dx = rightPos[0] - leftPos[0];
        if (dx == 0)
            dx = 1;
        delta = xStart + 0.5f - leftPos[0];
        dxinv = 1.0f / dx;
        scanStep[1] = (rightPos[1] - leftPos[1]) * dxinv;
        scanStep[2] = (rightPos[2] - leftPos[2]) * dxinv;
        scanPos[1] = leftPos[1] + (scanStep[1] * delta);
        scanPos[2] = leftPos[2] + (scanStep[2] * delta);
        // Texture coordinates in 16.16 fixed point.
        int u, v;
        // Texel positions times 65536; shifting right by 16 takes the whole texel, so sampling is
        // nearest-texel with no blending.
        u = (int)(scanPos[1] * 65536);
        v = (int)(scanPos[2] * 65536);
        int du, dv;
        du = (int)(scanStep[1] * 65536);
        dv = (int)(scanStep[2] * 65536);
        int len = 1 + xEnd - xStart;
        int start = row * renderBuffer.width + xStart;
        // The loop reuses xEnd as the destination index and xStart as its end, so neither holds a
        // pixel column any more. It writes len entries starting at row*renderBuffer.width+xStart.
        for (xEnd = start,xStart = len+start;xEnd < xStart;xEnd++) {
            renderBuffer.pixels[xEnd] = pixels[(v >> 16)*imageWidth+(u >> 16)];
            u += du;v += dv;
        }
    }

    // Get the floating-point angles that are the current viewpoint.
    // The angles come as 3 Euler angles: x=pitch, y=heading, z=roll.
    public void getView(float[] angles) {
        angles[0] = pitch;
        angles[1] = yaw;
        angles[2] = roll;
    }

    // Get the current field-of-vision.
    public float getFov() {
        return fov;
    }

    public float getMinFov() {
        return minFov;
    }

    /**
     * When safe is true, the current fov is clamped at once to the new minimum; otherwise the
     * minimum applies from the next setFov call.
     */
    public void setMinFov(float newMinFov, boolean safe) {
        minFov = newMinFov;
        if (safe)
            setFov(getFov());
        needsRedraw=true;
    }

    public void zoomIn() {
        float speed = 0.03f,newFov;
        idle = true;
        newFov = getFov();
        // Each call shrinks fov by 0.03*2.25 = 6.75%; e.g. 0.8727 becomes about 0.8138. While the
        // button is held, run() calls this every tick.
        newFov -= speed*(newFov*1.5f*1.5f);
        setFov(newFov);
        needsRedraw = true;
    }

    public void zoomOut() {
        float speed = 0.03f,newFov;
        idle = true;
        newFov = getFov();
        // Each call grows fov by 6.75%, then setFov clamps it to 120 degrees and to the configured
        // ranges.
        newFov += speed*(newFov*1.5f*1.5f);
        setFov(newFov);
        needsRedraw = true;
    }

    /**
     * The fov is set before setView because setView's clamps read the current fov. Roll comes back
     * as 0 from the fresh array.
     */
    public void resetView() {
        if (controlBar != null)
            controlBar.resetMode();
        float[] angles = new float[3];
        angles[0] = homePitch;
        angles[1] = homeYaw;
        setFov(homeFov);
        setView(angles);
        setFov(homeFov);
        needsRedraw = true;
    }

    public void showHotspots() {
        hotspotsOn = true;
        // State 3 is the shown state used by run() and the 'h' key.
        if (controlBar != null)
            controlBar.setButtonState(1, 3);
        needsRedraw = true;
    }

    public void hideHotspots() {
        hotspotsOn = false;
        // State 4 is the hidden state used by the 'h' key.
        if (controlBar != null)
            controlBar.setButtonState(1, 4);
        needsRedraw = true;
    }

    /**
     * Opens infoUrl in the infoTarget window through the applet context; a malformed URL does
     * nothing.
     */
    public void openInfo() {
        try {
            appletContext.showDocument(new URL(infoUrl), infoTarget);
        } catch (MalformedURLException e) {
            // ignore an invalid info URL
        }
    }

    public void addSpot(int i, float xMin, float yMin, float xMax, float yMax, String url, String target, String script, boolean visible) {
        // Only indices 0..MAX_SPOT_INDEX (0..63) that come with a url are stored. Bounds are in
        // the same normalized texture coordinates that screenToUv returns.
        if (i > MAX_SPOT_INDEX || url == null)
            return;
        spots[i] = new Hotspot();
        spots[i].xMin = xMin;
        spots[i].yMin = yMin;
        spots[i].xMax = xMax;
        spots[i].yMax = yMax;
        spots[i].url = url;
        spots[i].target = target;
        spots[i].script = script;
        spots[i].visible = visible;
        // Before run() creates controlBar this is skipped; run() then enables the button itself
        // when it finds any stored spot.
        if (controlBar != null)
            controlBar.enableButton(1);
    }
}
