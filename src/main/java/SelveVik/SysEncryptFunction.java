package SelveVik;

/**
 * SysEncrypt function.
 */
public class SysEncryptFunction extends ArrayJoiner implements StringArrayFunction {

    /**
     * Shared by every call; invoke holds no state of its own.
     */
    private static final ReplaceFunction ENCRYPTOR = new ReplaceFunction();

	/**
     * Encrypt the value.
	 *
     * @param parms The list of three parameter values
	 *
	 * @return The result, or null when a parameter is null
	 */
	@Override
	public String invoke(final String[] parms) throws CodedException2 {
		if ((parms == null) || (parms.length != 3)) {
            throw 
            FunctionErrorMessages.newException(StringUtil.getClassName(this), 
                    "You must set three parameters.");
		}

        // Any null argument gives null rather than an error.
        if ((parms[0] == null) || (parms[1] == null) || (parms[2] == null)) {
            return null;
        }

        // The first value is the input; the other two are passed on as arguments.
        return ENCRYPTOR.evaluate(parms[0], new String[]{parms[1], parms[2]});
	}

}
