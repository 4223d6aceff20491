/*
 * Wraps the value in a span whose style attribute is the first parameter exactly as given, with no
 * quoting added. For example, value x with parameter 'color:red' gives <span
 * style='color:red'>x</span>. Calling it with no parameter is an error.
 */
package SelveVik;

public class TagStyleFunction
    extends BaseFunction3
    implements StringArrayFunction {

  public TagStyleFunction() {
  }

  @Override
  public String evaluate(String value, String[] a) throws
      CodedException2 {
    if (a.length < 1) {
      throw new FunctionException(StringUtil.getClassName(this),
                                  "You must set one parameter.");
    }
    return new StringBuffer().append("<span style=").append(a[0]).
        append(">").append(value).append("</span>").toString();
  }
}
