package SelveVik;

public interface MessageSink4 {
    /**
     * Takes one message string.
     */
    public void accept(String message);
}
