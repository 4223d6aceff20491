package SelveVik;

public class TextConversionFunction extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String dataRow, String[] parms) throws CodedException2 {
        // The first parameter is the format and the second is passed to DateTimes.parseOrDefault. An
        // empty format falls back to the second parameter. Any failure is rethrown as
        // CodedException2 with the class name.
        try {
            String s1 = null;
            String s2 = null;
            if (parms != null) {
                if (parms.length > 0) s1 = parms[0];
                if (parms.length > 1) s2 = parms[1];
                if (StringUtil.isEmpty(s1)) s1 = s2;
            }

            return DateTimes.parseOrDefault(dataRow, DateTime.now(), s2).format(s1);
        } catch (Exception e) {
            throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
        }
    }
}
