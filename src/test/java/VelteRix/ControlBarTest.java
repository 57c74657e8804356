/*
 * Drives the control bar of a 400x300 Page with the Robot. A click at y 290 lands on the bar, the
 * bottom 20 pixels; x 30 falls on button 0 (x 0 to 63) and x 95 on button 1 (x 64 to 127). Mode is
 * told apart by how a click at the view's centre changes the fov, and button 1 by its label's
 * colour and the red rings.
 */
package VelteRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import org.junit.After;
import org.junit.Test;

// The control bar at the bottom of the view: mode button, hotspots button and the intro.
public class ControlBarTest {
    /**
     * The label area of button 1: its text is black while enabled and grey while disabled.
     */
    private static final Rectangle SPOTS_LABEL = new Rectangle(70, 283, 52, 14);
    private Page page;

    @After
    public void close() {
        page.close();
    }

    /**
     * The 300 ms let a zoom started by the click show in the fov before it is read.
     */
    private float fovAfterClick() {
        page.click(200, 150);
        Page.robot.delay(300);
        return page.viewer.getFov();
    }

    @Test
    public void modeButtonDrivesWhatAClickInTheViewDoesAndVResetsIt() {
        page = new Page("file", "bands.png", "autospeed", "0");
        Page.waitFor("the view", () -> page.at(200, 150).equals(Page.BANDS[3]));
        float fov = page.viewer.getFov();
        // The three clicks step the mode from pan to zoom in, zoom out and back to pan.
        page.click(30, 290);	// zoom in
        float in = fovAfterClick();
        assertTrue(in < fov);
        page.click(30, 290);	// zoom out
        float out = fovAfterClick();
        assertTrue(out > in);
        page.click(30, 290);	// pan
        assertEquals(out, fovAfterClick(), 0);

        page.click(30, 290);	// zoom in again, then V
        page.type(KeyEvent.VK_V);
        Page.robot.delay(300);
        fov = page.viewer.getFov();
        // After V a centre click leaves the fov alone, so V has also put the mode back to pan.
        assertEquals(fov, fovAfterClick(), 0);
    }

    @Test
    public void hotspotsButtonFollowsTheSpotsAndTogglesTheRings() {
        page = new Page("file", "bands.png", "autospeed", "0");
        Page.waitFor("the view", () -> page.at(200, 150).equals(Page.BANDS[3]));
        // Without spots the button is grey.
        assertFalse(page.has(SPOTS_LABEL, Color.black));
        page.viewer.addSpot(0, 0.49f, 0.47f, 0.51f, 0.53f, "a.html", null, null, true);
        Page.waitFor("the button enabled", () -> page.has(SPOTS_LABEL, Color.black));
        page.click(95, 290);
        // A red pixel 10 pixels right of the centre is on the ring around the spot's marker.
        Page.waitFor("the ring", () -> page.at(210, 150).equals(Color.red));
        page.click(95, 290);
        Page.waitFor("no ring", () -> !page.at(210, 150).equals(Color.red));
        page.viewer.removeSpot(0);
        Page.waitFor("the button disabled", () -> !page.has(SPOTS_LABEL, Color.black));
    }

    @Test
    public void aClickOnTheBarEndsTheIntroSpin() {
        page = new Page("file", "bands.png");
        Page.waitFor("the spin", () -> Math.abs(page.view()[1] - Math.PI) > 0.3);
        // x 300 lies past both buttons, so the release presses none and the press only ends the
        // intro.
        page.click(300, 290);
        float yaw = page.still()[1];
        Page.robot.delay(300);
        assertEquals(yaw, page.view()[1], 0);
    }
}
