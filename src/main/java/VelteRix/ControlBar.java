package VelteRix;

import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

// The viewer's control bar along its bottom edge: button 0 steps the navigation mode, button 1
// shows and hides the hotspots. With mode 0 there is no bar, but every call still answers.
class ControlBar extends Canvas {
    private static final int BAR_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 64;
    // Labels of the navigation modes: 0 zoom in, 1 zoom out, 2 pan.
    private static final String[] MODE_LABELS = {"Zoom in", "Zoom out", "Pan"};

    private PanoramaViewer viewer;
    private Image face;
    private int mode = 2;
    private boolean[] enabled = {true, true};
    private boolean[] pressed = {false, false};
    private int held = -1;	// the button under a press
    private boolean introDone;

    ControlBar(PanoramaViewer viewer, int height, AppletContext context, int mode,
      URL baseUrl, String dataName) {
        this.viewer = viewer;
        if (mode == 0)
            return;
        if (dataName != null) {
            try {
                face = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl, dataName));
            } catch (MalformedURLException e) {
                face = null;
            }
        }
        reshape(0, height - BAR_HEIGHT, viewer.size().width, BAR_HEIGHT);
        viewer.add(this);
    }

    // Disables a button.
    void disableButton(int button) {
        enabled[button] = false;
        repaint();
    }

    // Enables a button.
    void enableButton(int button) {
        enabled[button] = true;
        repaint();
    }

    // Shows a button pressed (3) or raised (4).
    void setButtonState(int button, int state) {
        pressed[button] = state == 3;
        repaint();
    }

    // True once the intro has ended.
    boolean isIntroDone() {
        return introDone;
    }

    // Ends the intro.
    void endIntro() {
        introDone = true;
    }

    // The navigation mode.
    int getMode() {
        return mode;
    }

    // Back to pan.
    void resetMode() {
        mode = 2;
        repaint();
    }

    // Removes the bar and lets go of its image.
    void release() {
        viewer.remove(this);
        if (face != null)
            face.flush();
        face = null;
    }

    public void paint(Graphics g) {
        int w = size().width;
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w, BAR_HEIGHT);
        if (face != null)
            g.drawImage(face, 0, 0, w, BAR_HEIGHT, this);
        FontMetrics fm = g.getFontMetrics();
        String[] labels = {MODE_LABELS[mode], "Spots"};
        for (int b=0; b<2; b++) {
            int left = b * BUTTON_WIDTH;
            g.setColor(Color.lightGray);
            g.draw3DRect(left + 1, 1, BUTTON_WIDTH - 3, BAR_HEIGHT - 3, !pressed[b] && held != b);
            g.setColor(enabled[b] ? Color.black : Color.gray);
            g.drawString(labels[b], left + (BUTTON_WIDTH - fm.stringWidth(labels[b])) / 2,
                         (BAR_HEIGHT + fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    public boolean mouseDown(Event event, int x, int y) {
        // Any click on the bar ends the intro.
        introDone = true;
        held = x / BUTTON_WIDTH;
        repaint();
        return true;
    }

    public boolean mouseUp(Event event, int x, int y) {
        int button = held;
        held = -1;
        if (inside(x, y) && button == x / BUTTON_WIDTH && button < 2 && enabled[button]) {
            if (button == 0)
                mode = mode == 2 ? 0 : (mode == 0 ? 1 : 2);
            else if (pressed[1])
                viewer.hideHotspots();
            else
                viewer.showHotspots();
        }
        repaint();
        // The keys keep working in the view.
        viewer.requestFocus();
        return true;
    }
}
