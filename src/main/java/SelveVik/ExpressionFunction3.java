/*
 * Parses the first argument as an expression and evaluates it, with the remaining arguments as its
 * inputs. An empty source is returned as it is, without parsing. A syntax error becomes a
 * ClientException that shows the source with a caret under the failing position.
 */
package SelveVik;

/**
 * Evaluates an expression with the given arguments
 */
public class ExpressionFunction3 implements StringArrayFunction {

    @Override
    public String invokeMerged(String[] mergeParams, String[] args) throws CodedException2 {
        if (args.length < 1) {
            throw new CodedException2(
                    StringUtil.nameOf(this),
                    "You must set one parameter.");
        }
        String src = args[0];
        if (StringUtil.isEmpty(src)) {
            return src;
        }
        try {
            // With a single argument, subArgs is empty and the copy is skipped.
            String[] subArgs = new String[args.length - 1];
            if (args.length > 1) {
                System.arraycopy(args, 1, subArgs, 0,
                        args.length - 1);
            }
            Expression segment = Expression.parse(src, 1);
            return segment.evaluate(subArgs);
        } catch (EvaluationException ea) {
            String errorDetail = "Invalid expression syntax.";
            if (ea.getPosition() > 0) {
                errorDetail += StringUtil.NEWLINE;
                errorDetail += src;
                errorDetail += StringUtil.NEWLINE;
                // A position of 5 gives four spaces, then a caret under the fifth character. A
                // position of 0 or less adds no caret line.
                for (int i = 0; i < ea.getPosition() - 1; i++) {
                    errorDetail += " ";
                }
                errorDetail += "^";
            }
            throw new ClientException(errorDetail);
        }
    }
}
