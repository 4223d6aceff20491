package SelveVik;

/**
 * An appendable text buffer.
 */
public interface TextAppender {
    /**
     * Each append returns a TextAppender so that calls can be chained.
     */
    TextAppender append(String text);

    TextAppender appendLine(String text);

    TextAppender append(long version);

    TextAppender appendEscaped(String text);

    TextAppender appendNamed(String text);

    String getText();

    String getLine();

    String getTrimmed();

    void appendTo(StringBuilder other);
}
