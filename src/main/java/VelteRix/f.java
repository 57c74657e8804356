package VelteRix;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

// A hotspot: its bounds in the 0..1 texture coordinates, its link and whether it is marked.
class f {
    float ĺ, Ļ, ļ, Ľ;	// xMin, yMin, xMax, yMax
    String ľ;	// url
    String Ŀ;	// target
    String ŀ;	// script
    boolean Ł;	// visible

    // The pointer is on the spot when (u, v) lies inside its bounds or the pointer is within the
    // marker's outer ring of 12 pixels.
    private boolean hit(float u, float v, int mouseX, int mouseY, int markerX, int markerY) {
        int dx = mouseX - markerX, dy = mouseY - markerY;
        return (u >= ĺ && u <= ļ && v >= Ļ && v <= Ľ) || dx*dx + dy*dy <= 144;
    }

    // On a hit the url shows in the status line.
    boolean Ê(float u, float v, int mouseX, int mouseY, int markerX, int markerY, AppletContext context) {
        if (!hit(u, v, mouseX, mouseY, markerX, markerY))
            return false;
        context.showStatus(ľ);
        return true;
    }

    // On a hit the spot is followed: its script runs, or its url opens in its target.
    boolean É(float u, float v, int mouseX, int mouseY, int markerX, int markerY, AppletContext context, URL base) {
        if (!hit(u, v, mouseX, mouseY, markerX, markerY))
            return false;
        try {
            if (ŀ != null)
                context.showDocument(new URL("javascript:" + ŀ));
            else if (Ŀ != null)
                context.showDocument(new URL(base, ľ), Ŀ);
            else
                context.showDocument(new URL(base, ľ));
        } catch (MalformedURLException e) {
            // ignore an invalid link
        }
        return true;
    }
}
