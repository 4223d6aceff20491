package SelveVik;

/**
 * Builds a link to a blob in external storage.
 */
public class BlobLinkGenerator extends BaseFunction3 implements StringArrayFunction {
    
    /**
     * Creates a blob link value.
     *
     * @param prefix    Not used.
     * @param args      shared key, account, container, blob name and an optional content type.
     * @return the link
     * @throws CodedException2 if fewer than four arguments are given
     */
    @Override
    public String evaluate(String prefix, String [] args) throws CodedException2 {

        if (args.length < 4) {
            throw new CodedException2("missingparameters", "You must provide at least a shared key, account, "+
                    "container, and blob name in order to retrieve a link.");
        }
        // Argument order is shared key, account, container, blob; only the shared key and the
        // content type are URL-encoded.
        String link = "mscs://"+args[1]+".blob.core.windows.net/"+args[2]+"/"+args[3]+"?SharedKey="+StringUtil.urlEncode(args[0]);
        // Arguments after the fifth are ignored.
        if (args.length > 4) {
            link = link+"&contentType="+StringUtil.urlEncode(args[4]);
        }
        return link;
    }

}
