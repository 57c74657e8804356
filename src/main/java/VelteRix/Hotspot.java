package VelteRix;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

// A hotspot: its bounds in the 0..1 texture coordinates, its link and whether it is marked.
class Hotspot {
    float xMin, yMin, xMax, yMax;
    String url;
    String target;
    String script;
    boolean visible;

    // The pointer is on the spot when (u, v) lies inside its bounds or the pointer is within the
    // marker's outer ring of 12 pixels.
    private boolean hit(float u, float v, int mouseX, int mouseY, int markerX, int markerY) {
        int dx = mouseX - markerX, dy = mouseY - markerY;
        return (u >= xMin && u <= xMax && v >= yMin && v <= yMax) || dx*dx + dy*dy <= 144;
    }

    // On a hit the url shows in the status line.
    boolean hover(float u, float v, int mouseX, int mouseY, int markerX, int markerY, AppletContext context) {
        if (!hit(u, v, mouseX, mouseY, markerX, markerY))
            return false;
        context.showStatus(url);
        return true;
    }

    // On a hit the spot is followed: its script runs, or its url opens in its target.
    boolean follow(float u, float v, int mouseX, int mouseY, int markerX, int markerY, AppletContext context, URL base) {
        if (!hit(u, v, mouseX, mouseY, markerX, markerY))
            return false;
        try {
            if (script != null)
                context.showDocument(new URL("javascript:" + script));
            else if (target != null)
                context.showDocument(new URL(base, url), target);
            else
                context.showDocument(new URL(base, url));
        } catch (MalformedURLException e) {
            // ignore an invalid link
        }
        return true;
    }
}
