/*
 * Digests the text with the algorithm named by the first argument, or with SHA-256 when no
 * arguments are given. With two or more arguments and a non-empty first, the remaining ones are
 * passed on too.
 */
package SelveVik;

public class DigestFunction extends HashFunction implements StringArrayFunction {
  @Override
  public String evaluate(String text, String[] args) throws CodedException2 {
    Object salt = null;

    try {
      if (args.length > 1 && !StringUtil.isEmpty(args[0])) {
        return digest(text, StringUtil.skipElements(args,
            1), args[0]);
      }
      else if (args.length > 0) {
        return digest(text, new String[0], args[0]);
      }
      else {
        return digest(text, new String[0], "SHA-256");
      }
    }
    catch (Exception exception) {
      // Any failure is rethrown as a FunctionException tagged with this class's name.
      throw new FunctionException(StringUtil.getClassName(this),
                                  exception.getMessage());
    }
  }
}
