package VelteRix;

// A polygon to fill: Â vertices, each screen x, y and texture u, v.
class c {
    int Â;
    float[][] Ã = new float[4][4];
}
