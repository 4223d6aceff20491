/*
 * Groups four EdCoordinate objects for input, output, error and log, each created by the
 * constructor so none starts out null.
 */
package SelveVik;

class StreamSet {
    public EdCoordinate input;
    public EdCoordinate output;
    public EdCoordinate error;
    public EdCoordinate log;
    
    public StreamSet() {
        this.input = new EdCoordinate();
        this.output = new EdCoordinate();
        this.error = new EdCoordinate();
        this.log = new EdCoordinate();
    }
}
