/*
 * Reads the page's parameters and starts a PanoramaViewer filling the applet. init finds the
 * enclosing Frame, splits the hex bgcolor into red, green and blue, builds the viewer, configures
 * its image and limits, sets the home view, resets to it, then adds each spot the page gives.
 * Angles are written in degrees on the page and passed on in radians. start and destroy pass
 * straight to the viewer.
 */
package VelteRix;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

// The applet that a page names: it reads the page's parameters and starts the viewer in it.
public class PanoramaApplet extends Applet {
    private PanoramaViewer viewer;

    public void init() {
        // Walks up the parents to the first Frame; with none, frame ends as null, and the cast
        // below still passes null on.
        Component frame = getParent();
        while (frame != null && !(frame instanceof Frame))
            frame = frame.getParent();
        int width = size().width, height = size().height;
        // For example "ff8000" gives 0xff8000: red 255, green 128, blue 0; a value that is not hex
        // throws NumberFormatException out of init.
        int bg = Integer.parseInt(text("bgcolor", "ffffff"), 16);
        viewer = new PanoramaViewer(getDocumentBase(), getAppletContext(),
                                    getParameter("background"),
                                    (int)number("viewx", 0), (int)number("viewy", 0),
                                    (int)number("vieww", width), (int)number("viewh", height),
                                    text("transparent", "false").equals("true"),
                                    (bg >> 16) & 255, (bg >> 8) & 255, bg & 255,
                                    (int)number("mode", 2), size(), (Frame)frame,
                                    getParameter("info"), getParameter("infotarget"),
                                    getParameter("data"), getParameter("splash"));
        setLayout(new BorderLayout());
        add("Center", viewer);
        viewer.configure(getParameter("file"), (int)number("projection", 0),
                         angle("latmin", -90), angle("latmax", 90),
                         angle("lonmin", 0), angle("lonmax", 0),
                         angle("pitchmin", -90), angle("pitchmax", 90),
                         angle("yawmin", 0), angle("yawmax", 0),
                         number("autospeed", 20), text("hotspots", "false").equals("true"));
        viewer.setHome(angle("pitch", 0), angle("yaw", 180), angle("roll", 0), angle("fov", 50));
        viewer.resetView();
        // Each spot is xMin,yMin,xMax,yMax,url,target,script,visible; an empty field is none.
        for (int i=0; i<PanoramaViewer.MAX_SPOTS; i++) {
            String spot = getParameter("spot" + i);
            if (spot == null)
                continue;
            // The seven added commas make sure s[7] exists when trailing fields are left out, and
            // limit -1 keeps empty trailing fields; "0.1,0.2,0.3,0.4,a.html" gives url a.html, no
            // target or script, and is visible, since only "false" hides a spot.
            String[] s = (spot + ",,,,,,,").split(",", -1);
            viewer.addSpot(i, Float.parseFloat(s[0]), Float.parseFloat(s[1]),
                           Float.parseFloat(s[2]), Float.parseFloat(s[3]),
                           none(s[4]), none(s[5]), none(s[6]), !s[7].trim().equals("false"));
        }
    }

    public void start() {
        viewer.start();
    }

    public void destroy() {
        viewer.destroy();
    }

    private String text(String name, String def) {
        String value = getParameter(name);
        return value == null ? def : value.trim();
    }

    /**
     * The default goes through text as well, so a missing "mode" reads "2.0" and gives 2; a value
     * that is not a number throws NumberFormatException.
     */
    private float number(String name, float def) {
        return Float.parseFloat(text(name, String.valueOf(def)));
    }

    // Degrees on the page, radians for the viewer.
    private float angle(String name, float def) {
        return (float)Math.toRadians(number(name, def));
    }

    /**
     * A blank or all-space field gives null.
     */
    private static String none(String field) {
        return field.trim().length() == 0 ? null : field.trim();
    }
}
