/*
 * Loads saved feed items from one of two caches, chosen by the URL: an in-memory list stored under
 * the URL in the context attributes, or a disk cache loaded through FeedCache. The first item is
 * merged into the current meta attribute. Each later item is written into the cleared output
 * attribute and passed to invokeCurrent.
 */
package SelveVik;

import java.util.Vector;

/**
 * This class implements the data source used for dealing with Local cached
 * resources.
 */
public class LocalCacheSource implements ColumnAction {
    private String prefix = "";
    private String suffix = "";
    private String url;

    /**
    * Constructor.
    * 
    * @param prefix
    *            prefix
    */
    public LocalCacheSource(String prefix) {
        this.prefix = prefix;
    }

    /**
    * Applies the current source.
    * 
    * @param _context
    *            context
    * @param normalize
    *            normalize
    * @throws FunctionException
    *             on errors
    */
    @Override
    public void apply(Context _context, boolean normalize) throws CodedException2 {
        // suffix stays empty in this class, so url is the prefix as given.
        url = prefix + suffix;

        FeedCache feedCache = null;
        Vector items = null;
        String cacheFile = "";
        int cacheMode = 0;

        // indexOf is used, so the marker may appear anywhere in the url. The mem marker is tested
        // first.
        if (url.indexOf("rsbcache://local/mem/") != -1) {
            items = (Vector) _context.attributes.get(url);
        } else if (url.indexOf("rsbcache://local/disk/") != -1) {
            String tmp = url.substring("rsbcache://local/disk/".length());

            cacheMode = FeedCache.CACHE_MODE_LOAD;

            // The disk path is the rest of the url after the marker, URL-decoded. The cache is
            // opened in load mode with refresh as its update mode.
            feedCache = new FeedCache((String) _context.names.peek(), NameUtil.urlDecode(tmp));
            feedCache.cacheFile = NameUtil.urlDecode(tmp);
            feedCache.cacheMode = cacheMode;
            feedCache.updateMode = FeedCache.CACHE_MODE_REFRESH;
            feedCache.load(_context);
            items = feedCache.getItems();
        } else {
            throw new FunctionException("rsb:saved_feed", "The URL specified '" + url + "', is not a valid "
                    + "Feedworks saved feed URL.");
        }

        // A null list is an error, but an empty one is not. A list of one item only fills meta and
        // invokes nothing.
        if (items != null) {
            if (items.size() > 0) {
                Attribute meta = _context.currentMeta();
                Attribute data = _context.currentOutput();

                meta.merge((Attribute) items.get(0), true);

                for (int index = 1; index < items.size(); index++) {
                    Attribute anAttr = (Attribute) items.get(index);

                    data.clear("*");
                    data.merge(anAttr, true);
                    _context.invokeCurrent(data);
                }
            }
        } else {
            throw new FunctionException("rsb:saved_feed", "The feed '" + url + "' is not one of the saved feeds.");
        }
    }
}
