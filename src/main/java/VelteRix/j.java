package VelteRix;

// Platform flags, set once by i.Ò().
class j {
    static boolean Ś;	// draw through an off-screen buffer
    static boolean Ŝ;	// the VM already double-buffers, so draw straight
    static boolean ś;	// a release outside the panel is not reported
}
