/*
 * Returns a path's extension with its leading dot, cut at the last dot of the name
 * FileNameFunction extracts; empty input or a name without a dot gives an empty string.
 */
package SelveVik;

public class FileExtensionFunction extends BaseFunction3 
    implements StringArrayFunction {
    public @Override String evaluate(
        String fname, String[] options
    ) throws CodedException2 {
        if (StringUtil.isEmpty(fname)) {
            return "";
        }

        String name = new FileNameFunction().evaluate(fname, null);
        int lastSpot = name.lastIndexOf('.');
        
        if (lastSpot < 0) {
            return "";
        }
        
        return name.substring(lastSpot);
    }
}
