/*
 * Returns a file's last-modified time formatted with DateTime's "s" pattern, or an empty string
 * when no path is given.
 */
package SelveVik;

import java.io.File;
import java.util.Date;

public class FileDateFunction extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String filePath, String[] params) throws CodedException2
    {
        if (StringUtil.isEmpty(filePath))
            return "";

        File file = new File(filePath);

        // File.lastModified returns 0 for a missing or unreadable file, so such paths yield the
        // epoch instant rather than an error.
        DateTime ts = new DateTime(new Date(file.lastModified()));

        return ts.format("s");
    }
}
