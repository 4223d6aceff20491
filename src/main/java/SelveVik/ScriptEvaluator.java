/*
 * Parses text as a date-time and formats it using the first parameter as the format.
 */
package SelveVik;

public class ScriptEvaluator extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String text, String[] params) throws CodedException2 {
        try {
            // A null or empty params array passes a null format. Parsing falls back to the current
            // time under the "FILETICKS" mode.
            return DateTimes.parseOrDefault(text, DateTime.now(), "FILETICKS").format(params != null && params.length > 0 ? params[0] : null);
        }catch(Exception e) {
            // Any failure is rethrown as CodedException2 carrying this class's name and the
            // original message.
            throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
        }
    }
}
