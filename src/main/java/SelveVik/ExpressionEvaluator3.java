package SelveVik;

/**
 * Scalar function that parses the source text as a date (the current time when it is empty) and
 * returns it as display text.
 */
public class ExpressionEvaluator3 extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String sourceText, String[] args) throws CodedException2 {
        try {
            String currentId = null;
            // The optional first argument supplies the id. With no arguments the id is null.
            if (args != null && args.length > 0) {
                currentId = args[0];
            }

            DateTime source = DateTimes.parseOrDefault(sourceText, DateTime.now(), currentId);
            return source.toString();
        }
        catch (Exception error) {
            // Every failure is rethrown as a FunctionException named after this class.
            throw new FunctionException(StringUtil.getClassName(this), StringUtil.getMessage(error));
        }
    }
}
