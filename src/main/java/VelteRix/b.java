package VelteRix;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

// The render buffer of the view: ARGB pixels and the image made from them.
class b {
    int[] x;	// pixels, row by row
    int y, z;	// width, height
    Image w;	// the image that shows x
    private MemoryImageSource source;

    b(int width, int height) {
        y = width;
        z = height;
        x = new int[width * height];
        source = new MemoryImageSource(width, height, x, 0, width);
        source.setAnimated(true);
        w = Toolkit.getDefaultToolkit().createImage(source);
    }

    // Send the new pixels to w.
    void H() {
        source.newPixels();
    }
}
