// A stand-in for a browser's applet container, not a browser: it reads an HTML page's first
// <applet> tag and its <param> tags, and runs that applet in a Frame of the tag's size.
// showStatus prints "status: TEXT" and showDocument prints "show: URL TARGET".
// Run: java -cp target/classes stubs/AppletHost.java examples/index.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final Map<String, String> params = new HashMap<>();
    private final URL base;
    private Applet applet;

    AppletHost(URL base) {
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        // A browser's applet plug-in lets javascript: URLs be made; they open nothing here.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("javascript: URLs run only in a browser");
            }
        });
        File page = new File(args[0]).getAbsoluteFile();
        AppletHost host = new AppletHost(page.getParentFile().toURI().toURL());
        Map<String, String> tag = null;
        Matcher m = TAG.matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        while (m.find()) {
            Map<String, String> attrs = attributes(m.group(2));
            if (m.group(1).equalsIgnoreCase("applet")) {
                if (tag != null)
                    break;
                tag = attrs;
            } else if (tag != null && attrs.containsKey("name")) {
                host.params.put(attrs.get("name").toLowerCase(), attrs.getOrDefault("value", ""));
            }
        }
        if (tag == null)
            throw new IllegalArgumentException("no <applet> tag in " + page);
        String code = tag.get("code").replaceAll("\\.class$", "");
        host.run((Applet)Class.forName(code).getDeclaredConstructor().newInstance(),
                 Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            attrs.put(m.group(1).toLowerCase(), value);
        }
        return attrs;
    }

    private void run(Applet applet, int width, int height) {
        this.applet = applet;
        Frame frame = new Frame("Applet");
        frame.setLayout(null);
        frame.add(applet);
        frame.addNotify();
        Insets in = frame.getInsets();
        frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
        applet.setBounds(in.left, in.top, width, height);
        applet.setStub(this);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.validate();
        applet.start();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    /**
     * The request is ignored; a browser would resize the applet.
     */
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    /**
     * Always null, while a browser's context returns the named applet on the page.
     */
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    /**
     * Only prints the URL and target; a browser would open the document there.
     */
    public void showDocument(URL url, String target) { System.out.println("show: " + url + " " + target); }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
