package SelveVik;

/**
 * Trims leading whitespace from the string value.
 * <pre>
 * SELECT LTRIM(' This is a tiny amount of space.  ')
 * </pre>
 *
 */
public class LtrimFunction extends SqlFunction {
  //~ Constructors .............................................................

  public LtrimFunction() {
    super("LTRIM", 12, 1, 1);
  }

  //~ Methods ..................................................................

  @Override
  public Object invoke(FunctionCallContext context, Object[] values)
      throws Exception {
    checkArgCount(values);
    // The argument is converted to a string with a null default, and only leading whitespace is
    // removed.
    return StringUtil.trimLeading(calendar.toStringValue(values[0], 
        (String) null));
  }
}
