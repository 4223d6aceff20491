/*
 * Returns, as text from StringUtil.formatInt, the 1-based index of the first args entry equal to
 * params[0], or -1; null entries are skipped and empty params throws.
 */
package SelveVik;

public class FindInSetFunction implements StringArrayFunction {

  @Override
  public String invokeMerged(String[] args, String[] params) throws CodedException2 {
    String returnVal = null;
    if (params.length < 1) {
      throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
    }
    for (int i = 0; i < args.length; i++) {
      if (args[i] != null && args[i].equals(params[0])) {
        returnVal = StringUtil.formatInt(i + 1);
        return returnVal;
      }
    }
    returnVal = StringUtil.formatInt(-1);
    return returnVal;
  }

}
