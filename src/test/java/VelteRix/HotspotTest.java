package VelteRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

// Hotspots as a page gives them: rings, hover status, clicks and Enter.
public class HotspotTest {
    // spot0 lies at the view's centre; spot63, 201.4 to 208.5 degrees, near its right edge. At 4:3
    // and fov 50, longitude 180+a is drawn at x = 200 + 200 * tan(a) / (4/3 * tan(25)): its ring
    // is at 350, and x 370 is 207.9 degrees, inside the spot and outside the ring. spot1, at 10
    // degrees, lies behind the viewer, where 190 degrees would be drawn at x 256.
    private static final String[] SPOTS = {"file", "bands.png", "autospeed", "0", "hotspots", "true",
        "spot0", "0.49,0.47,0.51,0.53,a.html,_blank,,true", "spot1", "0.02,0.47,0.0356,0.53,c.html,,,",
        "spot63", "0.5594,0.47,0.5792,0.53,b.html,,go(),"};
    private Page page;

    @After
    public void close() {
        page.close();
    }

    private void open(String... more) {
        String[] params = Arrays.copyOf(SPOTS, SPOTS.length + more.length);
        System.arraycopy(more, 0, params, SPOTS.length, more.length);
        page = new Page(params);
    }

    private void waitForRing(int x, int y) {
        Page.waitFor("a ring at " + x + "," + y, () -> page.at(x + 10, y).equals(Color.red)
                     && page.at(x, y + 10).equals(Color.red) && !page.at(x, y).equals(Color.red));
    }

    @Test
    public void ringsSitOnTheSpotsAndHoverAndClickFollowThem() {
        open();
        waitForRing(200, 150);
        waitForRing(350, 150);
        page.move(100, 60);
        Page.robot.delay(300);
        page.status.clear();
        page.click(100, 60);
        page.click(256, 150);
        page.move(200, 150);
        Page.waitFor("the status", () -> page.status.contains("a.html"));
        Page.robot.delay(300);
        assertEquals("[a.html]", new TreeSet<>(page.status).toString());
        assertTrue(page.shown.isEmpty());
        page.click(200, 150);
        page.click(370, 150);
        Page.waitFor("both links", () -> page.shown.size() == 2);
        assertEquals("[" + Page.dir.toURI() + "a.html _blank, javascript:go()]", page.shown.toString());
    }

    @Test
    public void spotsAreHitInAnOffsetViewport() {
        open("background", "yellow.png", "viewx", "50", "viewy", "40", "vieww", "300", "viewh", "200");
        waitForRing(200, 140);
        page.move(200, 140);
        Page.waitFor("the status", () -> page.status.contains("a.html"));
        page.click(200, 140);
        Page.waitFor("the link", () -> page.shown.size() == 1);
    }

    @Test
    public void enterFollowsTheSpotUnderThePointer() {
        open();
        waitForRing(200, 150);
        page.move(203, 152);
        page.type(KeyEvent.VK_ENTER);
        Page.waitFor("the link", () -> page.shown.size() == 1);
    }

    @Test
    public void removedSpotsLeaveNoRing() {
        open();
        waitForRing(200, 150);
        page.viewer.removeSpot(0);
        page.viewer.removeSpot(63);
        page.move(100, 60);
        Page.waitFor("no rings", () -> !page.at(210, 150).equals(Color.red)
                     && !page.at(360, 150).equals(Color.red));
    }
}
