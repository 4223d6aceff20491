package SelveVik;

/**
 * A push mode parser event interface.
 */
public interface ParseEventHandler  {

    /**
     * Invoked when a start tag is encountered.
     * @param name the start tag name
     */
    void onStartTag(String name);

    /**
     * Invoked when an end tag is encountered.
     * @param name the end tag name
     */
    void onEndTag(String name);

    /**
     * Invoked when a message is logged.
     * @param level the log message level
     * @param msg the log message text
     */
    void logMessage(int level, String msg);
    
    /**
     * Invoked when text is encountered.
     * @param text the text
     */
    void onText(String text);
  
    /**
     * Invoked when a comment is encountered.
     * @param comment the comment
     */
    void onComment(String comment);

    /**
     * Method invoked at document parse start.
     */
    void onStart();

    /**
     * Method invoked at document parse end.
     */
    void onEnd();

}
