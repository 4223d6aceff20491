/*
 * Returns one delimiter-separated piece of the input, splitting on a single space when no
 * delimiter is given.
 */
package SelveVik;

public class SplitPartFunction extends BaseFunction3 implements StringArrayFunction {
  @Override
  public String evaluate(String data, String[] args) throws CodedException2 {
    if (args.length < 2) throw new CodedException2(StringUtil.getClassName(this), "You must set two paramters.");
    int index = StringUtil.parseInt(args[1], 1);
    if (index == 0 || StringUtil.isEmpty(data)) return "";
    String delim = StringUtil.isEmpty(args[0])?" ":args[0];
    String[] str = StringUtil.split(data, false, delim);
    int si = 0;
    // Positive positions count from the end and negative ones from the start. For "a b c", 1 gives
    // "c" and -1 gives "a". Zero or an out-of-range position gives an empty string.
    if (index >= 1 && index <= str.length) {
      si = str.length - index;
    } else if (index <0 && (str.length + index >= 0)) {
      si = -1 - index;
    } else {
      return "";
    }


    return str[si];
  }
}
