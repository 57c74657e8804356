package VelteRix;

// Platform flags, set once by Platform.detect().
class PlatformFlags {
    static boolean drawOffscreen;	// draw through an off-screen buffer
    static boolean systemDoubleBuffered;	// the VM already double-buffers, so draw straight
    static boolean releaseLostOutside;	// a release outside the panel is not reported
}
