package SelveVik;

/**
 *   Helper class to facilitate the checking for prefixed names in the
 *   rsb, api and arc namespaces.
 */
public class PrefixedNames
{
   private String baseName = null;
   private String rsbName = null;
   private String apiName = null;
   private String arcName = null;
   private String[] aliases = null;

   /**
    *   Create a new parameter set for dealing with alternative prefixed
    *   names in rsb/api/arc namespaces.
    *
    *   @param name the base name.
    *   @param rsb the name to use for the "rsb" prefix.
    *   @param api the name to use for the "api" prefix.
    *   @param arc the name to use for the "arc" prefix.
    *   @param aliases alternative names that match the base name.
    */
   public PrefixedNames( String name, String rsb, String api, String arc, String... aliases )
   {
      baseName = name;
      rsbName = rsb;
      apiName = api;
      arcName = arc;
      this.aliases = aliases;
   }

   /**
    *   Select the appropriate name for the given element, indexing into the rsb/api/arc
    *   name based on the element prefix.
    *
    *   @param element the element to pull the prefix.
    *   @return the correct name based on what it expects.
    */
   public String resolveForRequest( XmlElement element )
   {
      // A null element or an empty namespace is treated as "rsb".
      String resolveFor = "rsb";
      if( element != null && !StringUtil.isEmpty( element.getNamespace( ) ) )
         resolveFor = element.getNamespace( );

      String name = null;
      // An unregistered namespace gives prefix plus base name, e.g. namespace "x" and base "title"
      // give "x:title".
      if( "rsb".equals( resolveFor ) )
         name = rsbName;
      else if( "api".equals( resolveFor ) )
         name = apiName;
      else if( "arc".equals( resolveFor ) )
         name = arcName;
      else
         name = resolveFor + ":" + baseName;

      // When the configured name for a known prefix is empty, this falls back to prefix plus local
      // name, or the base name if there is no element.
      if( StringUtil.isEmpty( name ) )
         name = resolveFor + ":" + ( element == null ? baseName : element.getLocalName( ) );
      return name;
   }

   /**
    *   Resolve the prefixed name to one of the valid names with registered prefixes.
    *
    *   @param name the name to resolve.
    *   @return the resolved name.
    */
   public String resolveName( String name )
   {
      // Unlike resolveForRequest, an empty or null configured name is returned as is, with no
      // fallback.
      String prefix = getPrefix( name );

      String resolved = null;
      if( "rsb".equals( prefix ) )
         resolved = rsbName;
      else if( "api".equals( prefix ) )
         resolved = apiName;
      else if( "arc".equals( prefix ) )
         resolved = arcName;
      else
         resolved = prefix + ":" + baseName;
      return resolved;
   }


   /**
    *   Check to see if the given name matches our members: a local name against the base name
    *   and aliases, a qualified name (the callers that check a parent tag pass one) against the
    *   rsb/api/arc names.
    *
    *   @param name name to check against our base name/aliases.
    *   @return true if the name is an alias for our names.
    */
   public boolean matches( String name )
   {
      // A null name never matches, even when some configured names are null.
      if( name == null )
         return false;
      if( StringUtil.equalsIgnoreCaseDefault( name, baseName ) )
         return true;
      if( StringUtil.equalsIgnoreCaseDefault( name, rsbName ) || StringUtil.equalsIgnoreCaseDefault( name, apiName )
         || StringUtil.equalsIgnoreCaseDefault( name, arcName ) )
         return true;
      if( aliases != null )
      {
         for( int i = 0; i < aliases.length; i++ )
            if( StringUtil.equalsIgnoreCaseDefault( name, aliases[ i ] ) )
               return true;
      }
      return false;
   }

   /**
    *   Extract the appropriate prefix for the given name.  Note that if no prefix can be found
    *   then the prefix returned will be the default prefix of "rsb."
    *
    *   @param name the name to extract the prefix from.
    *   @return the prefix located from the name/qualified name.
    */
   public static String getPrefix( String name )
   {
      // Only a colon after the first character counts, and only the first one: "api:list" gives
      // "api", "a:b:c" gives "a", and ":x" gives "rsb".
      String prefix = "rsb";
      if( !StringUtil.isEmpty( name ) )
      {
         int index = name.indexOf( ':' );
         if( index > 0 )
            prefix = name.substring( 0, index );
      }
      return prefix;
   }

   /**
    *   Check to see if the given name has one of our prefixes on it.
    *
    *   @param name the name to check.
    *   @return true if the name starts with the rsb, api or arc prefix.
    */
   public static boolean hasKnownPrefix( String name )
   {
      if( name == null )
         return false;
      // The comparison is case-sensitive, so only lower-case prefixes are recognised.
      return name.startsWith( "rsb:" ) ||
             name.startsWith( "api:" ) ||
             name.startsWith( "arc:" );
   }

   /**
    *   Qualifies the attribute with the prefix of the given name.
    *
    *   @param name the name of the current node.
    *   @param attribute the name of the attribute to qualify.
    *   @return the prefixed attribute name, or the attribute itself if it is empty.
    */
   public static String withPrefix( String name, String attribute )
   {
      if( StringUtil.isEmpty( attribute ) )
         return attribute;

      // An unprefixed node name yields "rsb": for "item", attribute "name" becomes "rsb:name"; for
      // "api:item" it becomes "api:name".
      String resolveFor = PrefixedNames.getPrefix( name );

      String resolvedName = resolveFor + ":" + attribute;
      return resolvedName;
   }

   /**
    *   Registers the known namespace prefixes with the parser.
    *
    *   @param parser the parser to receive the prefixes.
    */
   public static void registerPrefixes( InfoParser parser )
   {
      if( parser == null )
         return;
      // Prefixes are registered with their trailing colon.
      parser.addPrefix( "rsb:" );
      parser.addPrefix( "api:" );
      parser.addPrefix( "arc:" );
   }
}
