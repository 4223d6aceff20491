package SelveVik;

/**
 * Holds three vectors created at construction, so none starts null.
 */
class BufferSet2 {
    public Vector2 first;
    public Vector2 second;
    public Vector2 third;

    public BufferSet2() {
        this.first = new Vector2();
        this.second = new Vector2();
        this.third = new Vector2();
    }
}
