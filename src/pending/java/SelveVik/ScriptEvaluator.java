package SelveVik;

public class ScriptEvaluator extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String text, String[] params) throws CodedException2 {
        try {
            return StringUtil.parseConnectionString(text,DateTime.now()).evaluate(params != null && params.length > 0 ? params[0] : null);
        }catch(Exception e) {
            throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
        }
    }
}
