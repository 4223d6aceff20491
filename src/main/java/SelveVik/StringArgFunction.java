/*
 * Returns the value XML-escaped, or an empty string for an empty value; an optional first
 * argument, parsed strictly with true as its default, is passed as the escape flag.
 */
package SelveVik;

public class StringArgFunction extends BaseFunction3 implements StringArrayFunction {

    public StringArgFunction() {
    }

    @Override
    public String evaluate(String value, String[] args) throws CodedException2 {
        if (StringUtil.isEmpty(value)) {
            return "";
        } else {
            boolean flag = args.length > 0 ? StringUtil.parseBooleanStrict(args[0], true) : true;
            return StringUtil.escapeXml(value, flag);
        }
    }
}
