package VelteRix;

// Reads the running system and sets the platform flags in PlatformFlags.
class Platform {
    static void detect() {
        String os = System.getProperty("os.name", "");
        // Mac OS X windows are double-buffered by the system.
        PlatformFlags.systemDoubleBuffered = os.startsWith("Mac OS X");
        // Elsewhere an off-screen buffer keeps the view from flickering.
        PlatformFlags.drawOffscreen = !PlatformFlags.systemDoubleBuffered;
        // Classic Mac OS loses a release outside the panel.
        PlatformFlags.releaseLostOutside = os.startsWith("Mac")
            && !PlatformFlags.systemDoubleBuffered;
    }
}
