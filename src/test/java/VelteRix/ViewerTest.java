/*
 * Starts PanoramaViewer through Page with various parameters and checks what the screen shows and
 * what the viewer reports: the centre colour per projection, the error text, mouse and key
 * navigation within limits, the info link, the intro spin and a smaller viewport over a
 * background. The centre of the 400x300 applet is 200,150, and the colours come from Page's bands
 * and faces.
 */
package VelteRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import org.junit.After;
import org.junit.Test;

// The viewer as a page starts it: drawing, panning, zooming, home, info and the intro spin.
public class ViewerTest {
    private Page page;

    @After
    public void close() {
        // page stays null when a test fails before opening one.
        if (page != null)
            page.close();
    }

    private void open(String... nameValues) {
        // A test may open several pages in turn; each replaces and closes the last.
        if (page != null)
            page.close();
        page = new Page(nameValues);
    }

    private void waitForCentre(Color color) {
        Page.waitFor("centre " + color, () -> page.at(200, 150).equals(color));
    }

    @Test
    public void centreShowsWhatTheHomeYawPointsAtInEachProjection() {
        // Yaw 112.5 degrees lies in band 2, which covers 90 to 135.
        open("file", "bands.png", "yaw", "112.5", "autospeed", "0");
        waitForCentre(Page.BANDS[2]);
        // The cylinder keeps the page's default latmax of 90 degrees.
        open("file", "bands.png", "projection", "1", "yaw", "202.5", "autospeed", "0");
        // Yaw 202.5 degrees falls in band 4, 180 to 225.
        waitForCentre(Page.BANDS[4]);
        open("file", "cube.png", "projection", "2", "yaw", "90", "autospeed", "0");
        waitForCentre(Page.FACES[3]);
    }

    @Test
    public void missingFileShowsTheError() {
        open("file", "none.png", "autospeed", "0");
        // With no image the top-left corner stays white and black error text shows in the middle
        // strip.
        Page.waitFor("the error text", () -> page.at(5, 5).equals(Color.white)
                     && page.has(new Rectangle(0, 130, 400, 40), Color.black));
    }

    @Test
    public void dragPansAndShiftZoomsInWithCrosshair() {
        open("file", "bands.png", "autospeed", "0");
        waitForCentre(Page.BANDS[3]);
        float fov = page.viewer.getFov();
        page.move(200, 150);
        Page.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        page.move(300, 100);
        // Dragging right and up turns yaw past pi + 0.2 and lifts pitch above 0.05.
        Page.waitFor("a pan right and up", () -> page.view()[1] > Math.PI + 0.2 && page.view()[0] > 0.05);
        Page.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        assertEquals(fov, page.viewer.getFov(), 0);

        Page.robot.keyPress(KeyEvent.VK_SHIFT);
        Page.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Shift with the button held keeps zooming in, until the fov is below 80 percent of its
        // start.
        Page.waitFor("a zoom in", () -> page.viewer.getFov() < fov * 0.8);
        assertEquals(Cursor.CROSSHAIR_CURSOR, page.frame.getCursor().getType());
        Page.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Page.robot.keyRelease(KeyEvent.VK_SHIFT);
    }

    @Test
    public void keysPanAndZoomWithinTheLimitsAndVGoesHome() {
        open("file", "bands.png", "autospeed", "0", "pitchmax", "30");
        waitForCentre(Page.BANDS[3]);
        float fov = Page.rad(50);
        page.type(KeyEvent.VK_RIGHT);
        // One right-arrow turns by a tenth of the fov: 0.1 * 0.873 = 0.087 rad beyond pi.
        assertEquals(Math.PI + 0.1 * fov, page.still()[1], 1e-4);
        // The top of the view stops at pitchmax.
        for (int i=0; i<20; i++)
            page.type(KeyEvent.VK_UP);
        // Pitch stops where its top edge, pitch + fov / 2, meets 30 degrees: 30 - 25 = 5 degrees.
        assertEquals(Page.rad(30) - fov / 2, page.still()[0], 1e-3);
        for (int i=0; i<50; i++)
            page.type(KeyEvent.VK_A);
        assertEquals(page.viewer.getMinFov(), page.viewer.getFov(), 1e-6);
        // The widest view is 120 degrees across: 90 degrees high at 4:3.
        for (int i=0; i<50; i++)
            page.type(KeyEvent.VK_Z);
        // 2.094 rad is 120 degrees, times 0.75 for 4:3.
        assertEquals(2.094 * 0.75, page.viewer.getFov(), 1e-4);

        page.type(KeyEvent.VK_V);
        // Home is the page's default pitch 0, yaw 180 degrees and fov 50 degrees.
        float[] home = page.still();
        assertEquals(0, home[0], 1e-6);
        assertEquals(Math.PI, home[1], 1e-6);
        assertEquals(fov, page.viewer.getFov(), 1e-6);
    }

    @Test
    public void narrowLonRangeKeepsTheYawInside() {
        open("file", "bands.png", "autospeed", "0");
        waitForCentre(Page.BANDS[3]);
        page.viewer.setFov(1.5f);
        // Longitudes 2 to 3 rad, with autospeed 0 and no hotspots; yaw 2.5 lies inside and must
        // stay unchanged.
        page.viewer.configure("bands.png", 0, -Page.rad(90), Page.rad(90), 2, 3,
                              -Page.rad(90), Page.rad(90), 0, 0, 0, false);
        page.viewer.setView(new float[] {0, 2.5f, 0});
        assertEquals(2.5, page.view()[1], 1e-6);
    }

    @Test
    public void iOpensTheInfoLink() {
        open("file", "bands.png", "autospeed", "0", "info", "http://localhost/about.html", "infotarget", "help");
        waitForCentre(Page.BANDS[3]);
        page.type(KeyEvent.VK_I);
        Page.waitFor("the info link", () -> page.shown.contains("http://localhost/about.html help"));
    }

    @Test
    public void introSpinTurnsAndStopsOnAKey() {
        // Without autospeed the page's default of 20 applies, so the intro spin runs.
        open("file", "bands.png");
        Page.waitFor("the spin", () -> Math.abs(page.view()[1] - Math.PI) > 0.3);
        page.type(KeyEvent.VK_X);
        // After the spin stops on X, the yaw must not move in the next 300 ms.
        float yaw = page.still()[1];
        Page.robot.delay(300);
        assertEquals(yaw, page.view()[1], 0);
    }

    @Test
    public void backgroundStaysAroundASmallerViewport() {
        // The 300x200 view sits at 50,40, so its centre is 200,140 and the corners around it show
        // the background.
        open("file", "bands.png", "autospeed", "0", "background", "yellow.png",
             "viewx", "50", "viewy", "40", "vieww", "300", "viewh", "200");
        Page.waitFor("the view", () -> page.at(200, 140).equals(Page.BANDS[3]));
        Page.waitFor("the background", () -> page.at(20, 20).equals(Color.yellow)
                     && page.at(380, 250).equals(Color.yellow));
        assertFalse(page.has(new Rectangle(0, 0, 400, 40), Page.BANDS[3]));
    }
}
