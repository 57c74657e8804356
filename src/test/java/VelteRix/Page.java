/*
 * Hosts PanoramaApplet for the tests as a browser would: Page is both its AppletStub and
 * AppletContext, serving parameters from a map and recording showDocument and showStatus calls.
 * The static block runs once per JVM: it registers a javascript: URL handler and writes three test
 * images to a temporary folder that serves as the document base. Each Page sizes a Frame so the
 * applet is exactly 400x300, then runs init, validate and start, and the tests drive it through
 * Robot helpers that work in applet coordinates.
 */
package VelteRix;

import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

// Starts PanoramaApplet as a page does, in a Frame, with an AppletStub and AppletContext that
// record what the applet shows; a Robot moves the pointer, types and reads the screen.
class Page implements AppletStub, AppletContext {
    // Band k of bands.png covers longitudes k*45 to k*45+45 degrees.
    static final Color[] BANDS = {new Color(0, 0, 160), new Color(0, 160, 0), new Color(0, 160, 160),
        new Color(160, 160, 0), new Color(160, 0, 160), new Color(255, 128, 0),
        new Color(128, 255, 0), new Color(0, 128, 255)};
    // Faces of cube.png, top to bottom: -z, +x, +z, -x, +y, -y.
    static final Color[] FACES = {new Color(10, 20, 30), new Color(40, 50, 60), new Color(70, 80, 90),
        new Color(100, 110, 120), new Color(130, 140, 150), new Color(160, 170, 180)};
    static final Robot robot;
    static final File dir;

    static {
        try {
            // As a browser's applet plug-in, let javascript: URLs be made.
            URL.setURLStreamHandlerFactory(p -> !p.equals("javascript") ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL url) throws IOException {
                    throw new IOException();
                }
            });
            robot = new Robot();
            // Each Robot event is followed by a 15 ms pause.
            robot.setAutoDelay(15);
            dir = Files.createTempDirectory("pano").toFile();
            BufferedImage bands = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
            BufferedImage cube = new BufferedImage(32, 192, BufferedImage.TYPE_INT_RGB);
            BufferedImage yellow = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i=0; i<256*128; i++) {
                // bands.png is 256 wide, so each band is 32 pixels, or 45 degrees of 360; x 100
                // gives 100 / 32 = 3, band 3.
                bands.setRGB(i % 256, i / 256, BANDS[i % 256 / 32].getRGB());
                if (i < 32*192)
                    cube.setRGB(i % 32, i / 32, FACES[i / 32 / 32].getRGB());
                if (i < 64)
                    yellow.setRGB(i % 8, i / 8, Color.yellow.getRGB());
            }
            ImageIO.write(bands, "png", new File(dir, "bands.png"));
            ImageIO.write(cube, "png", new File(dir, "cube.png"));
            ImageIO.write(yellow, "png", new File(dir, "yellow.png"));
        } catch (Exception e) {
            // Any failure here leaves the class unusable for every test.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Synchronized since the applet's AWT threads add to these lists while the test thread reads
     * them.
     */
    final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    final List<String> status = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> params = new HashMap<>();
    final Frame frame = new Frame();
    final PanoramaApplet applet = new PanoramaApplet();
    PanoramaViewer viewer;

    // Starts a 400x300 applet with the given name, value pairs as its page's parameters.
    Page(String... nameValues) {
        // Names and values alternate; an odd count throws on the last name.
        for (int i=0; i<nameValues.length; i+=2)
            params.put(nameValues[i], nameValues[i + 1]);
        frame.setLayout(null);
        frame.add(applet);
        // The peer must exist before getInsets reports the frame's border sizes used below.
        frame.addNotify();
        Insets in = frame.getInsets();
        frame.setBounds(0, 0, 400 + in.left + in.right, 300 + in.top + in.bottom);
        applet.setBounds(in.left, in.top, 400, 300);
        // The stub is set before init, so every getParameter call in init reads params.
        applet.setStub(this);
        frame.setVisible(true);
        applet.init();
        applet.validate();
        applet.start();
        // init adds the viewer as the applet's first component.
        viewer = (PanoramaViewer)applet.getComponent(0);
    }

    void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled every 20 ms; after 10 seconds the test fails with a message
        // naming what it waited for.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            robot.delay(20);
        }
    }

    Point screen(int x, int y) {
        Point p = applet.getLocationOnScreen();
        return new Point(p.x + x, p.y + y);
    }

    Color at(int x, int y) {
        Point p = screen(x, y);
        return robot.getPixelColor(p.x, p.y);
    }

    boolean has(Rectangle r, Color color) {
        Point p = screen(r.x, r.y);
        // Scans every pixel of the captured area, comparing RGB with alpha masked off.
        BufferedImage shot = robot.createScreenCapture(new Rectangle(p.x, p.y, r.width, r.height));
        for (int i=0; i<r.width*r.height; i++)
            if ((shot.getRGB(i % r.width, i / r.width) & 0xffffff) == (color.getRGB() & 0xffffff))
                return true;
        return false;
    }

    void move(int x, int y) {
        Point p = screen(x, y);
        robot.mouseMove(p.x, p.y);
    }

    void click(int x, int y) {
        move(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    void type(int... keys) {
        for (int key : keys) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
    }

    /**
     * Filled by the viewer; the tests read index 0 as pitch and 1 as yaw.
     */
    float[] view() {
        float[] angles = new float[3];
        viewer.getView(angles);
        return angles;
    }

    // Waits until the view stops changing and returns it.
    float[] still() {
        // last is a one-element array so the lambda can replace it; each poll waits 150 ms and the
        // wait ends when pitch and yaw equal the previous reading.
        float[][] last = {view()};
        waitFor("the view to stand still", () -> {
            robot.delay(150);
            float[] now = view();
            boolean same = now[0] == last[0][0] && now[1] == last[0][1];
            last[0] = now;
            return same;
        });
        return last[0];
    }

    static float rad(double degrees) {
        return (float)Math.toRadians(degrees);
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * The temporary folder, so a file parameter such as "bands.png" resolves to the written image.
     */
    public URL getDocumentBase() {
        try {
            return dir.toURI().toURL();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public URL getCodeBase() { return getDocumentBase(); }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applet)); }
    public void showDocument(URL url) { shown.add(url.toString()); }
    /**
     * Recorded as the URL, a space and the target, as the tests expect.
     */
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public void showStatus(String text) { status.add(text); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    /**
     * Returns null where an empty iterator might be expected.
     */
    public Iterator<String> getStreamKeys() { return null; }
}
