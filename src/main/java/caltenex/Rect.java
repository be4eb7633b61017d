/*
 * Mutable axis-aligned rectangle with public integer fields, which can be copied, moved by an
 * offset, placed at a point, or tested for whether it holds a point.
 */
package caltenex;

class Rect {
    public int x, y, width, height;

    Rect()
    {
        x = 0; y = 0; width = 0; height = 0;
    }

    Rect( int x, int y, int width, int height )
    {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    Rect( Rect other )
    {
        this.x = other.x; this.y = other.y; this.width = other.width; this.height = other.height;
    }

    public void translate( int tx, int ty )
    {
        x += tx; y += ty;
    }

    public void setPosition( int px, int py )
    {
        x = px; y = py;
    }

    public boolean contains( int px, int py )
    {
        // The bounds are half-open: with x = 10 and width = 5, px values 10 to 14 are inside and
        // 15 is not.
        if( px < x || px >= x + width ||
            py < y || py >= y + height )
            return false;
        return true;
    }
}
