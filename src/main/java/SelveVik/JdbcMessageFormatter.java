package SelveVik;

/**
 * The formatter fills the parameters into the pattern (the JDBC layer's messages, JdbcMessages).
 */
public interface JdbcMessageFormatter
{
    public static String format(String pattern, Object... parameters) {
        return JdbcMessages.format(pattern, parameters);
    }
}
