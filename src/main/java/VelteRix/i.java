package VelteRix;

// Reads the running system and sets the platform flags in j.
class i {
    static void Ò() {
        String os = System.getProperty("os.name", "");
        // Mac OS X windows are double-buffered by the system.
        j.Ŝ = os.startsWith("Mac OS X");
        // Elsewhere an off-screen buffer keeps the view from flickering.
        j.Ś = !j.Ŝ;
        // Classic Mac OS loses a release outside the panel.
        j.ś = os.startsWith("Mac") && !j.Ŝ;
    }
}
