package SelveVik;

import java.util.Vector;

/**
 * Built-in template attributes. Read "authuser", "script", "templateCacheFile" and
 * "templateCacheKey"; only the two cache keys can be set.
 */
class TemplateAttributes
  extends ReadOnlyItem
{
  /**
   *  The attribute name pattern.
   */
  public String namePattern = "*";

  /**
   * template
   */
  private Context owner = null;

  /**
   * Default value.
   */
  public String defaultValue = "";

  // ---------------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------------

  /**
   * Sole constructor.
   *
   * @param ctx Template context containing these attributes.
   */
  public TemplateAttributes(
    Context ctx)
  {
    owner = ctx;
    // Fixed item name used for these attributes.
    itemName = "_rsb";
  }

  /**
   *  Fetches a copy of this attribute.
   *
   *  @param key Attribute name to use.
   *  @param caseSensitive Flag indicating sensitivity of key case
   *  @return Attribute object.
   */
  @Override
  public Attribute select(
    String key,
    boolean caseSensitive)
  {
    //  Make a return copy
    TemplateAttributes attrib = new TemplateAttributes(owner);
    // The copy shares the owner but uses the given key as its name pattern. The caseSensitive flag
    // is ignored.
    attrib.namePattern = key;
    //  Return
    return attrib;
  }

  /**
   * Returns the value of the specified attribute.
   *
   * @param key attribute name to retrieve.
   * @param caseSensitive true if the key is case sensitive.
   * @return attribute value, or null.
   */
  @Override
  public String getValue(
    String key,
    boolean caseSensitive)
    throws CodedException2
  {
    String value = null;

    //  authuser
    if (key.equalsIgnoreCase("authuser"))
    {
      //  Fetch logged in user name
      SessionContext config = ThreadContext.current();
      if (config != null)
      {
          String user = config.getCurrentUser();
          //  Return the user name only if it is set.
          if (user != null && user.length() > 0)
            return user;
      }
      //  Return default value if no one is logged in
      return defaultValue;
    }
    //  current script
    if (key.equals("script"))
    {
      //  The results are different depending on whether we are within
      //  a dataitem or generic template.
      OperationRef script = (OperationRef)owner.options.scripts.peek();
      if (script instanceof ExecutableScript)
      {
        //  For data items just return the name passed in.
        value = script.getSourcePath();
      }
      else
      {
        //  Return the canonical path with back-slashes converted
        //  to forward-slashes.
        value = NameUtil.toForwardSlashes(NameUtil.getCanonicalPath(
                  script.getSourcePath()));

        SessionContext config = ThreadContext.current();
        if (config != null)
        {
          //  Abbreviate paths containing the root path with "~/"
          String root = NameUtil.toForwardSlashes(owner.options.fileName);
          // The root must occur in the path and be shorter than it. The cut is taken at
          // root.length(), so this assumes the root sits at the start: "/srv/app/x.rsb" with root
          // "/srv/app" gives "~//x.rsb".
          if (value.indexOf(root) != -1 && root.length() < value.length())
            value = "~/" + value.substring(root.length());
        }
      }
    }
    else if (key.equalsIgnoreCase("templateCacheFile"))
    {
      //  If caching, get the name of the cache file.
      if (owner.outStream instanceof CachingOutputStream)
      {
        value = ((CachingOutputStream)owner.outStream).getCache().getFilePath();
      }
    }
    else if (key.equalsIgnoreCase("templateCacheKey"))
    {
      //  If caching, get the cache key.
      if (owner.outStream instanceof CachingOutputStream)
      {
        value = ((CachingOutputStream)owner.outStream).getCache().getName();
      }
    }

    return value;
  }

  /**
   * Sets the value for the specified attribute.
   *
   * @param key attribute name to set.
   * @param value value to set attribute to.
   */
  @Override
  public void setAttr(
    String key,
    String value)
    throws CodedException2
  {
    if (key.equalsIgnoreCase("templateCacheFile"))
    {
      //  reset the path where the template should be cached
      if (owner.outStream instanceof CachingOutputStream)
      {
        ServiceFileStream cache = ((CachingOutputStream)owner.outStream).getCache();
        // The literal string "NULL" clears the cache path. Any other value, including an empty
        // one, is stored as given.
        if (value.equals("NULL"))
        {
            cache.setFilePath(null);
        }
        else 
        {
            cache.setFilePath(value);
        }
      }
    }
    else if (key.equalsIgnoreCase("templateCacheKey"))
    {
      //  reset the cache key
      if (owner.outStream instanceof CachingOutputStream)
      {
        ServiceFileStream cache = ((CachingOutputStream)owner.outStream).getCache();
        if (value.equals("NULL"))
        {
            cache.setName(null);
        }
        else
        {
            cache.setName(value);
        }
      }
    }
    else
      throw new FunctionException("rsb", "The attribute " + key + " cannot be set.");
  }

  /**
   * Returns a list of keys.
   *
   * @param caseSensitive Flag indicating sensitivity of key case
   */
  @Override
  public Vector getNames(
    String key,
    boolean caseSensitive)
  {
    //  Make return object and add standard key patterns
    Vector names = new Vector();
    // "authuser" is readable but not listed here.
    String[] dnames = new String[] {"script","templateCacheFile","templateCacheKey"};
    for(int index = 0; index < dnames.length; index++) {
      names.add(dnames[index]);
    }
    return names;
  }
}
