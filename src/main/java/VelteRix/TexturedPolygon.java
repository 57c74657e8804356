package VelteRix;

// A polygon to fill: vertexCount vertices, each screen x, y and texture u, v.
class TexturedPolygon {
    int vertexCount;
    float[][] vertices = new float[4][4];
}
