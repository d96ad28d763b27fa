package com.ixnonix.android.tiledscrollview;

/**
 * A tile of the tiled scroll view.
 * The Tile class implements the overridden equals and hashCode method
 * to allow the use within a HashMap collection.
 *
 */

class Tile {
    /**
     * Only x and y define identity; the bitmap size is ignored by equals and hashCode.
     */
    int x;
    int y;

    int bitmapWidth;
    int bitmapHeight;

    public Tile(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override public String toString() {
        return "Tile{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }

    /**
     * The class check means a subclass instance never equals a Tile with the same coordinates.
     */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Tile tile = (Tile) o;

        if (x != tile.x)
            return false;
        if (y != tile.y)
            return false;
        return true;
    }

    /**
     * Hash of 31 times x plus y; tile (2, 3) hashes to 65, so equal tiles collide as HashMap keys
     * require.
     */
    @Override public int hashCode() {
        int result = x;
        result = 31 * result + y;
        return result;
    }
}
