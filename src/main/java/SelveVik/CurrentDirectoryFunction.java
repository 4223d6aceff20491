/*
 * Returns the canonical path of "." (the process working directory) and ignores both argument
 * arrays. An IOException is rethrown as a CodedException2 carrying this function's error code.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;

/**
 * Returns the current directory as a string.
 *
 */

public class CurrentDirectoryFunction implements StringArrayFunction{

    @Override
    public String invokeMerged(String[] paramValues, String[] traceValues) throws CodedException2 {
        try {
            File currentDirectory = new File(".");
            return currentDirectory.getCanonicalPath();
        } catch (IOException e) {
            throw new CodedException2(StringUtil.getErrorCode(this), "Could not get current directory: " + StringUtil.getMessage(e));
        }
    }
}
