package SelveVik;

/**
 * A formatter that is not supported; every call fails.
 */
public class UnsupportedFormatter extends BaseFunction3 implements StringArrayFunction {

    /**
     * Every call fails with a coded error named after this class.
     */
    @Override
    public String evaluate(String samud, String[] param) throws CodedException2 {
        throw new CodedException2(StringUtil.getClassName(this), "This formatter is not supported.");
    }

}
