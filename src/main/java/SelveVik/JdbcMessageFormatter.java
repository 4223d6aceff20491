package SelveVik;

/**
 * The formatter fills the parameters into the pattern (the JDBC layer's messages, MessageFormatter4).
 */
public interface JdbcMessageFormatter
{
    public static String format(String pattern, Object... parameters) {
        return MessageFormatter4.format(pattern, parameters);
    }
}
