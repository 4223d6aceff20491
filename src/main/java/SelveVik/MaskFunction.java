/*
 * SQL MASK function taking two to four arguments: source, mask character, and optional start and
 * end counts. It keeps start characters at the front and end characters at the back and replaces
 * every character between them with the mask character.
 */
package SelveVik;

public class MaskFunction extends SqlFunction {

  public MaskFunction() {
    super("MASK", 12, 2, 4);
  }

  @Override
  public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
    checkArgCount(args);

    if (isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }

    String source = calendar.asString(args[0], (String) null);

    // an empty source yields null
    if (StringUtil.isEmpty(source)) {
      return null;
    }

    String maskChar = calendar.asString(args[1], (String) null);
    if (StringUtil.isEmpty(maskChar)) {
      return null;
    }
    // Only a single-character mask is accepted, so the result is as long as the source.
    if (maskChar.length() > 1) {
      throw SqlFunctionMessages.newException(
          "Function",
          SqlFunctionMessages.format(
              "The value for mask_character must be a single character"),
          new Object[0]);
    }

    // Omitted start and end default to 0, which masks the whole string; negative values are
    // rejected.
    int start = 0;
    if (args.length > 2) {
      start = calendar.asInt(args[2], 0);
      if (start < 0) {
        throw SqlFunctionMessages.newException(
            "Function",
            SqlFunctionMessages.format(
                "You must provide a positive number for {0} index.",
                new Object[] {
                    "start"}),
            new Object[0]);
      }
    }
    int end = 0;
    if (args.length > 3) {
      end = calendar.asInt(args[3], 0);
      if (end < 0) {
        throw SqlFunctionMessages.newException(
            "Function",
            SqlFunctionMessages.format(
                "You must provide a positive number for {0} index.",
                new Object[] {"end"}),
            new Object[0]);
      }
    }

    // Example: source 1234567890 with start 2 and end 3 gives maskLen 5 and the result 12*****890.
    int maskLen = source.length() - end - start;

    // When the kept characters cover the whole source, for instance start 6 and end 5 on ten
    // characters, the source is returned unchanged; past this check start plus end is below the
    // length, so both substrings are in range.
    if (maskLen < 1) {
      return source;
    }

    StringBuilder sb = new StringBuilder(source.substring(0, start));
    for (int i = 0; i < maskLen; i++) {
      sb.append(maskChar);
    }
    if (end > 0) {
      sb.append(source.substring(source.length() - end));
    }

    return sb.toString();
  }

}
