package SelveVik;

/**
 * Four separate buffers named input, output, error and log, created empty.
 */
class StreamSet {
    public Vector2 input;
    public Vector2 output;
    public Vector2 error;
    public Vector2 log;
    
    public StreamSet() {
        this.input = new Vector2();
        this.output = new Vector2();
        this.error = new Vector2();
        this.log = new Vector2();
    }
}
