/*
 * A mutable holder of three public int coordinates: x, y and z.
 */
package caltenex;

class Position {
    public int x, y, z;
}
