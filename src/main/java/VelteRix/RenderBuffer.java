package VelteRix;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

// The render buffer of the view: ARGB pixels and the image made from them.
class RenderBuffer {
    int[] pixels;	// row by row
    int width, height;
    Image image;	// the image that shows pixels
    private MemoryImageSource source;

    RenderBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        source = new MemoryImageSource(width, height, pixels, 0, width);
        source.setAnimated(true);
        image = Toolkit.getDefaultToolkit().createImage(source);
    }

    // Send the new pixels to image.
    void newPixels() {
        source.newPixels();
    }
}
