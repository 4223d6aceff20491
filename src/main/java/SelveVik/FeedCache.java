package SelveVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

// Reads a feed through a data source and can keep its items in a cache file.
// In the merge mode (CACHE_MODE_NONE) the fetched items are compared with the keys stored
// in the cache file, by guid and, when useLinks is set, by link. Items already cached are
// dropped; the keys of the remaining ones are added to the cache file.
public class FeedCache implements Visitor {
        /**
         * CACHE_MODE_LOAD and CACHE_MODE_WRITE share the value 1, so cacheMode and updateMode can
         * be compared against either name with the same result.
         */
        public static int CACHE_MODE_LOAD=1;
        public static int CACHE_MODE_WRITE=1;
        public static int CACHE_MODE_REFRESH=2;

        public static int CACHE_MODE_WRITE_ONLY=3;
        public static int CACHE_MODE_NONE=0;
        public static int STATE_NEW=0;

        // cacheDate holds the modification date of the cache file once it has been read.
        public String cacheDate=null;
        public String cacheFile=null;

        /**
         * Starts at STATE_NEW (0); loadFromFile reads the cache file only when this equals
         * CACHE_MODE_LOAD (1).
         */
        public int cacheMode=STATE_NEW;
        public boolean useLinks=false;

        private Vector items=new Vector();

        public int updateMode=CACHE_MODE_WRITE;
         public Attribute feed=null;
         private Vector previousItems=new Vector();

         private ColumnAction reader=null;

    public int status=0;
    private String cachePath = "";
    public boolean useQueryString = false;

       /**
        * Appends "?" and the query string built from the attribute, but only when that string is
        * not empty.
        */
       private String buildCacheUrl(String s, Attribute a) throws CodedException2
        {
            String result = s;
            String params = NameUtil.buildQueryString(a);
            if (! params.equals("")) result += "?" + params;
            return result;
        }

    // Writes the entire cache file. The first row is the channel, the others are the items.
    public static void writeFeedCache(Context context, Vector rows,String cacheFile) throws CodedException2 {
        // A null or empty row list writes nothing and leaves any existing cache file untouched.
        if (rows==null||rows.size()==0) return;
        if (cacheFile==null)
                throw new CodedException2("rsb:cache","A file name should be specified to use feed caching.");
        // Row 0 is the channel; it is stamped with the write time and handed to the writer rather
        // than written as an item.
        Attribute cacheInfo=(Attribute)rows.elementAt(0);

        Date today = new Date();
        String cacheDate=today.toGMTString();

        OutputStream out=null;
         RssResponseWriter writer=null;
        try {
            cacheInfo.setAttributeValue("rsb:cached_date",""+cacheDate);
            // Opening the stream truncates the old cache file before any row is written.
            out=new FileOutputStream(cacheFile);
            writer=new RssResponseWriter();
            writer.channel=cacheInfo;
            writer.output=out;
            for (int i=1;i<rows.size();i++){
                writer.visit(null,(Attribute)rows.elementAt(i));
            }
        } catch (IOException e){
            throw new CodedException2("rsb:cache","Failed to cache the feed due to the following error. "+CryptoException.messageOf(e));
        } catch (CodedException2 e){
                if (writer!=null) {
                    writer.writeError(null,e);
                }
        } finally{
                // end() runs even after a failure so the writer can close what it has written, and
                // it runs before the stream is closed.
                if (writer!=null) {
                        writer.end(null);
                }
               try {
                        if (out!=null) out.close();
                } catch (Exception e1){
                }
        }
    }

    public FeedCache(String src,String cacheFile) throws CodedException2 {
        this.cachePath = cacheFile;
        reader=NameUtil.openUrl(src,cacheFile);
    }

    public FeedCache(Context context,String src,String cacheFile) throws CodedException2 {
        this.cachePath = cacheFile;
        reader=NameUtil.openUrlSource(context,src,cacheFile);
    }

    /**
     * Guids take priority: when both items carry one, links are never compared, even if the guids
     * differ and the links match.
     */
    private boolean isSameItem(Attribute a1,Attribute a2,boolean checkLinks) throws CodedException2 {
        String smallId1=a1.getAttribute("rss:guid",false);
        String smallId2=a2.getAttribute("rss:guid",false);
        String id1=a1.getAttribute("rss:link",false);
        String id2=a2.getAttribute("rss:link",false);

        if (smallId1!=null&&smallId2!=null){
                return smallId1.equals(smallId2);
        } else if (id1!=null&&id2!=null&&checkLinks){
                return id1.equals(id2);
        } else {
                // Items without a comparable key never match, so they always count as new.
                return false;
        }
    }

    // Collects a copy of each visited item.
        @Override
        public void visit(Context context,Attribute a) throws CodedException2  {
                // Stores a copy, so later changes to the visited item do not reach the collected
                // list.
                Attribute clone=Attribute.copyOf(a,false);
                items.addElement(clone);
        }


        // Returns the items for the cache.
        public Vector getItems(){
            return items;
        }

        // Refreshes with an empty metadata item.
        public void load(Context context) throws CodedException2 {
            refresh(context, new Attribute());
        }
        // Reads the feed according to updateMode and writes the cache file if one is set.
        public void refresh(Context context, Attribute meta) throws CodedException2 {
            items=new Vector();

            // CACHE_MODE_NONE, WRITE and WRITE_ONLY fetch from the source; REFRESH only reads the
            // cache file.
            if ((updateMode==CACHE_MODE_NONE||updateMode==CACHE_MODE_WRITE||updateMode==CACHE_MODE_WRITE_ONLY)) {
                context.pushOutput(new Attribute());
                context.pushMeta(meta);
                try {
                    // With useQueryString set, no item is pushed, so the item already current in
                    // the context stays visible to the reader and to buildCacheUrl.
                    if (!useQueryString) context.pushItem(new Attribute());
                    context.pushCallback(this);
                    reader.apply(context,false);
                    // For WRITE_ONLY an empty fetch falls back to the cache file, which puts its
                    // own metadata row first; otherwise meta becomes row 0.
                    if (updateMode==CACHE_MODE_WRITE_ONLY && this.items.size()<=0){
                        // nothing was read, so load the items from the cache file
                        this.loadFromFile(context);
                    }
                    else {
                        // Put the meta back as the first element.
                        items.insertElementAt(meta,0);
                    }
                }
                finally {
                    // Pops mirror the pushes so the context stack is left as it was, even when the
                    // reader throws.
                    context.popCallback();
                    context.popOutput();
                    context.popMeta();
                    if (!useQueryString) context.popItem();

                }
            } else if (updateMode==CACHE_MODE_REFRESH){
                // Load the items from the cache file.
                loadFromFile(context);
            }

            Vector shortData=null;

            // Merge: previousItems holds the fetched rows with meta at 0, shortData the cached key
            // rows; items is rebuilt with only the new rows.
            if (updateMode==CACHE_MODE_NONE){
                    previousItems=items;
                    items=new Vector();
                    // Load from file.
                    loadFromFile(context);
                    shortData=items;

                    items=new Vector();
                    // ( add the meta back in the list.)
                    items.insertElementAt(previousItems.elementAt(0),0);

                    Attribute keysOnly=new Attribute();
                    keysOnly.setAttributeValue("rss:treatas","");
                    // The cached metadata row is replaced by a keys-only row marked with
                    // rss:treatas, so row 0 of the written file is never a real item.
                    if (shortData.size()>0)
                        shortData.remove(0);
                            shortData.insertElementAt(keysOnly,0);


                    for (int i=1;i<previousItems.size();i++){
                        boolean newItem=true;

                        Attribute current=(Attribute)previousItems.elementAt(i);

                        // Starts at the same index as the fetched item, because the same feed
                        // tends to keep the same order; the backward loop below covers the rest.
                        for (int k=i;k<shortData.size();k++){
                            if (isSameItem(current, (Attribute)shortData.elementAt(k),useLinks)){
                                newItem=false;
                                break;
                            }
                        }

                        // Also check the entries before this one.
                        if (newItem==true){
                                // When i-1 lies past the end of shortData, the loop starts at the
                                // last cached entry.
                                for (int k=Math.min(i-1,shortData.size()-1);k>=1;k--){
                                    if (isSameItem(current, (Attribute)shortData.elementAt(k),useLinks)){
                                        newItem=false;
                                        break;
                                    }
                                }
                        }

                        if (newItem==true){
                                items.add(current);
                                // Add a key item so that we compare the new ones with these later.
                                Attribute keysOnly2=new Attribute();
                                // Only items with a guid, or with a link when useLinks is set, get
                                // a key row; others are never recorded and will be new on every
                                // refresh.
                                boolean addCurrent=false;
                                if (current.getAttributeValue("rss:guid")!=null) {
                                        keysOnly2.setAttribute("rss:guid",current.getAttributeValue("rss:guid"));
                                        addCurrent=true;
                                }
                                if (current.getAttributeValue("rss:link")!=null&&useLinks) {
                                        keysOnly2.setAttribute("rss:link",current.getAttributeValue("rss:link"));
                                        addCurrent=true;
                                }
                                if (addCurrent){
                                        // Keys added here are also searched for later fetched
                                        // items, so a duplicate within one fetch is kept only
                                        // once.
                                        shortData.add(keysOnly2);
                                }
                        }
                    }
            }

            // Write out the file.
             if (cacheFile!=null&&(updateMode==CACHE_MODE_WRITE||updateMode==CACHE_MODE_WRITE_ONLY)){
                writeFeedCache(context,items,cacheFile);
            }
            else if (cacheFile!=null&&updateMode==CACHE_MODE_NONE){
                // The merge mode writes only key rows, not the full items.
                writeFeedCache(context,shortData,cacheFile);
            }
        }

        // Returns an item in the cache.
        public Attribute getItem(int rowNum){
            // An out-of-range row number gives null instead of an exception.
            try{
                return (Attribute)items.elementAt(rowNum);
            } catch (Exception e){
                return null;
            }
        }


     // Returns the item count in the cache.
     public int getItemCount() {
      return items.size();
    }


    private void loadFromFile(Context context) throws CodedException2  {

        // The encoded values are discarded; only cacheFile, not cachePath, decides which file is
        // read below.
        if (useQueryString)
                NameUtil.urlEncode(buildCacheUrl(cachePath,context.currentItem()));
        else
                NameUtil.urlEncode(cachePath);

                if (cacheMode==CACHE_MODE_LOAD){
                //Read feed from file.
                        if (cacheFile==null)
                                throw new CodedException2("rsb:cache","A file name should be specified to use feed caching.");
                        File tFile=new File(cacheFile);
                        // An empty name or a missing file loads nothing and leaves cacheDate
                        // unchanged.
                        if (cacheFile.length()>0&&tFile.exists()){
                                cacheDate=new Date(tFile.lastModified()).toGMTString();

                                 try {
                                        Attribute a2=context.newItem();
                                        Attribute md=new Attribute();
                                        context.pushMeta(md);
                                        context.pushOutput(a2);
                                        context.pushCallback(this);
                                        // A path that contains "://" gets a file:// prefix.
                                        String finalCache = cacheFile;
                                        if (finalCache.indexOf("://") != -1)
                                        {
                                                finalCache = "file://" + finalCache;
                                        }
                                        FileFeedLoader reader=new FileFeedLoader(finalCache);
                                        reader.apply(context,false);
                                        // The metadata filled during the load goes in front,
                                        // matching the row 0 layout writeFeedCache expects.
                                        items.add(0,md); //Put a metadata tag at the beginning.
                                 }
                                finally {
                                        context.popMeta();
                                        context.popOutput();
                                        context.popCallback();
                                }
                        }
               }
        }
}
