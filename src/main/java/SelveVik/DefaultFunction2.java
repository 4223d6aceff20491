/*
 * For a non-null value, returns parameters[1], or the value itself if there is none. For a null
 * value, returns parameters[0], or empty text.
 */
package SelveVik;

public class DefaultFunction2
    extends BaseFunction3
    implements StringArrayFunction {

  @Override
  public String evaluate(String parameter, String[] parameters) throws
      CodedException2 {

    String a = (parameters.length < 2) ? parameter : parameters[1];
    if (parameter == null) {
      a = (parameters.length < 1) ? "" : parameters[0];
    }
    return a;
  }
}
