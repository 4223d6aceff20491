package SelveVik;

/**
 * The formatter fills the parameters into the pattern.
 */
public interface MessageFormatter2
{
    public String format(String pattern, Object... parameters);
}
