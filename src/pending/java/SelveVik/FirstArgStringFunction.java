package SelveVik;

public class FirstArgStringFunction extends BaseFunction2 implements ScalarFunction {
    @Override
    public String evaluate(String n, String[] args) throws FunctionException {
        String format =
                args != null && args.length > 0 ? args[0] : null;
        return ConnectionString.now().format(format, true);
    }
}
