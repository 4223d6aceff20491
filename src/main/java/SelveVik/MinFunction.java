/*
 * Function named MIN that returns its first argument unchanged, or null when it gets no arguments;
 * -99 is passed to the base constructor.
 */
package SelveVik;

class MinFunction extends FlagOptionBase {

    public MinFunction(boolean serverSide) {
        super("MIN", -99, serverSide);
    }

    @Override
    public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
        if (args != null && args.length > 0) {
            return args[0];
        }
        return null;
    }

}
