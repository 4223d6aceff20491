/*
 * Answers path queries against JSON held in a JsonParser and returns the match as JSON-like text.
 * A query becomes a PathExpr: a "$"-rooted path without "*" is used verbatim, while other paths
 * are rewritten into slash-separated segments. evaluate walks those segments, extending a dotted
 * parser path one segment at a time. A "*" segment fans out over the children of the selected
 * array or object, evaluates the rest of the path for each child, and joins the non-empty results
 * with commas. serialize then rebuilds the text of the reached node; every step moves the one
 * shared parser's selection, so counts and keys are read before recursing.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Vector;

/**
 * <p>
 * A simple helper for JSON path queries on top of a JSON parser.
 * </p>
 */
public class JsonPathQuery {
   /**
    * Holds the loaded document; evaluate and serialize move its current selection with select at
    * every step.
    */
   private JsonParser jsonParser;

   /**
    * <p>
    * Creates a query helper for the given JSON text.
    * </p>
    *
    * @param json contains the JSON in string format.
    * @return the query helper.
    */
   public static JsonPathQuery forJson( String json ) {
      // The whole text is written to a new parser in one call, so the returned helper queries a
      // fully loaded document; the options are passed through as given.
      JsonParser validator = new JsonParser( null );
      validator.setEnabled( true );
      validator.addOption( "CacheContent=False" );
      validator.addOption( "FireEventsOnBrackets=True" );
      validator.addOption( "StringProcessingOptions=1" );
      validator.writeAndFlush( json );
      return new JsonPathQuery( validator );
   }

   /**
    * Wraps an already loaded parser; queries then move that parser's selection.
    */
   public static JsonPathQuery forParser( JsonParser jsonParser ) {
      return new JsonPathQuery( jsonParser );
   }

   private JsonPathQuery( JsonParser jsonApi ) {
      this.jsonParser = jsonApi;
   }

   /**
    * Queries the parser using the query path.
    *
    *
    * @param queryPath path to query the JSON.
    * @return the value found at the path, <code>null</code> if nothing found.
    */
   public String query( String queryPath ) {
      // The path is parsed on every call; only its rewritten form is cached per thread inside
      // PathExpr.parse.
      PathExpr query = PathExpr.parse( queryPath );
      return evaluate( jsonParser, query );
   }

   /**
    * Evaluates a JSON element.
    *
    *
    * @param parser The JSON parser.
    * @param path query path.
    * @return the value found at the path, <code>null</code> if nothing found.
    */
   private static String evaluate( JsonParser parser, PathExpr path ) {
      // Verbatim paths have no segments and go straight to serialize. Otherwise the loop starts at
      // the expression's depth, so a recursive call for a wildcard child resumes just after the
      // "*". For segments a, *, b the path grows to "$.a"; at "*" each child gets depth 2, and
      // only "b" is appended to it.
      if ( path.segmentCount() > 0 ) {
         for ( int i = path.getDepth(); i < path.segmentCount(); i++ ) {
            String ref = path.getSegment( i );
            if ( ref.equals( "*" ) ) {
               // Count and kind are read right after selecting the wildcard's parent, before
               // recursion moves the selection elsewhere. Kind 1 is handled as an array and kind 0
               // as an object; any other kind yields null.
               parser.select( path.getPath() );
               int count = parser.size();
               int type = parser.kind();
               switch( type ) {
                  case 1:
                     // the path requests all elements of an array
                     StringBuilder buff = new StringBuilder();
                     for ( int j = 0; j < count; j++ ) {
                        // Each element path is built as "parent.[j]"; results that
                        // StringUtil.isEmpty reports empty are dropped, and the rest are joined
                        // with commas without surrounding brackets.
                        String result = evaluate( parser, PathExpr.childIndex( path, j ) );
                        if ( !StringUtil.isEmpty( result ) ) {
                           if ( buff.length() > 0 ) {
                              buff.append( "," ).append( result );
                           } else {
                              buff.append( result );
                           }
                        }
                     }
                     return buff.toString();

                  case 0:
                     // the path requests all members of an object
                     Vector<String> names = new Vector<>();
                     // All member names are collected first because the recursive evaluate calls
                     // below select other nodes, after which keyAt would no longer refer to this
                     // object.
                     for ( int j = 0; j < count; j++ ) {
                        names.add( parser.keyAt( j ) );
                     }
                     StringBuilder objectbuff = new StringBuilder();
                     for ( String name : names ) {
                        String result = evaluate( parser, PathExpr.childKey( path, name ) );
                        if ( !StringUtil.isEmpty( result ) ) {
                           if ( objectbuff.length() > 0 ) {
                              objectbuff.append( "," ).append( result );
                           } else {
                              objectbuff.append( result );
                           }
                        }
                     }
                     // As in the array case, the joined text has no braces and no member names,
                     // only the comma-separated member results.
                     return objectbuff.toString();

                  default:
                     return null;
               }
            }
            path = PathExpr.childKey( path, ref );
         }
      }
      // Reached when no wildcard remains: the fully extended path, e.g. "$.a.b", is serialized,
      // giving null if the parser has no such node.
      return serialize( parser, path.getPath() );
   }

   /**
    * Serializes the value of particular node.
    *
    *
    * @param parser The JSON parser.
    * @param path path to the node.
    * @return serialized string.
    */
   private static String serialize( JsonParser parser, String path ) {
      // A missing node yields null.
      if ( !parser.exists( path ) ) {
         return null;
      }
      parser.select( path );
      switch( parser.kind() ) {
         case 1:
            // Arrays are rebuilt as "[a,b]" from item paths "path[i]"; the count is read before
            // the loop because each item's serialization reselects the parser.
            StringBuilder arrBuff = new StringBuilder();
            arrBuff.append( "[" );
            int count = parser.size();
            for ( int i = 0; i < count; i++ ) {
               if ( i > 0 ) {
                  arrBuff.append( "," );
               }
               String itemPath = path + "[" + i + "]";
               parser.select( itemPath );
               // The item's kind must be read while the item is selected, because serialize
               // returns string items without quotes; kind 2 items are wrapped in double quotes,
               // so an element hi is written as "hi".
               boolean quoted = parser.kind() == 2;
               String item = serialize( parser, itemPath );
               if ( quoted ) {
                  arrBuff.append( '\"' ).append( item ).append( "\"" );
               } else {
                  arrBuff.append( item );
               }
            }
            arrBuff.append( "]" );
            return arrBuff.toString();
         case 0:
            // Names and kinds are captured into KeyType pairs before any recursion, since each
            // nested serialize reselects the parser and keyAt/typeAt would then read another node.
            KeyType[] keys = new KeyType[parser.size()];
            int keyCount = parser.size();
            for ( int i = 0; i < keyCount; i++ ) {
               KeyType keyType = new KeyType( parser.keyAt( i ), parser.typeAt( i ) );
               keys[i] = keyType;
            }
            StringBuilder objectBuff = new StringBuilder();
            objectBuff.append( "{" );
            for ( int j = 0; j < keys.length; j++ ) {
               if ( j > 0 ) {
                  objectBuff.append( "," );
               }
               KeyType keyType = keys[j];
               // Members are read from "path['name']" using the raw name, while the written key
               // goes through StringUtil.fromJsonString; for example, member x of "$" is read from
               // "$['x']" and written as "x":value.
               String fullpath = path + "['" + keyType.getName() + "']";
               String key = StringUtil.fromJsonString( keyType.getName(), true );
               String value = serialize( parser, fullpath );
               objectBuff.append( '\"' ).append( key ).append( "\"" ).append( ":" );
               // string values are quoted
               if ( keyType.getType() == 2 ) {
                  objectBuff.append( '\"' ).append( value ).append( "\"" );
               } else {
                  objectBuff.append( value );
               }
            }
            objectBuff.append( "}" );
            return objectBuff.toString();
         case 2:
            // A string node returns its text without quotes; the array and object branches add
            // them, so a query that lands on a top-level string returns bare text.
            return StringUtil.fromJsonString( parser.value(), true );
         default:
            // Any other kind returns the parser's raw value unchanged.
            return parser.value();
      }
   }

   /**
    * Pairs a member name with the kind code read from typeAt, so serialize can decide on quoting
    * after the parser selection has moved.
    */
   public static class KeyType {
      private String name;
      private int type;

      public KeyType( String name, int type ) {
         this.name = name;
         this.type = type;
      }

      public String getName() {
         return name;
      }

      public int getType() {
         return type;
      }
   }

   public static class PathExpr {
      /**
       * Maps a raw query to its rewritten, lowercased form; each thread has its own map, so
       * lookups need no locking.
       */
      private static final ThreadLocal<HashMap<String, String>> pathCache = new ThreadLocal<>();
      private final String path;
      private final String[] segments;
      /**
       * Index of the next segment evaluate should read; -1 marks a verbatim path, which has no
       * segments to read.
       */
      private final int depth;

      public static PathExpr parse( String path ) {
         // A "$"-rooted path without a wildcard is handed to the parser as typed, with no
         // segments; for example, "$.a[0]" is used unchanged.
         if ( !path.contains( "*" ) && path.startsWith( "$" ) ) {
            return new PathExpr( path, null, -1 );
         }
         HashMap<String, String> cache = pathCache.get();
         if ( cache == null ) {
            cache = new HashMap<>();
            pathCache.set( cache );
         }
         String xpath = cache.get( path );
         if ( xpath == null ) {
            xpath = toXPath( path );
            xpath = xpath.toLowerCase();
            cache.put( path, xpath );
         }
         String[] segments = StringUtil.split( xpath, true, "/" );
         // Segment walking always restarts at "$" with depth 0, and evaluate appends one segment
         // per step.
         return new PathExpr( "$", segments, 0 );
      }

      public static PathExpr childKey( PathExpr pathExpr, String key ) {
         // Produces "parent.key" one level deeper and shares the parent's segment array; for
         // example, "$" and "a" give "$.a".
         String jsonPath = StringUtil.formatMessage( "{0}.{1}", new String[]{
               pathExpr.path, key} );
         return new PathExpr( jsonPath, pathExpr.segments, pathExpr.depth + 1 );
      }

      public static PathExpr childIndex( PathExpr pathExpr, int index ) {
         // Produces "parent.[index]" one level deeper; for example, "$.a" and 2 give "$.a.[2]".
         String jsonPath = StringUtil.formatMessage( "{0}.[{1}]", new String[]{
               pathExpr.path, index + ""} );
         return new PathExpr( jsonPath, pathExpr.segments, pathExpr.depth + 1 );
      }

      private PathExpr( String path, String[] segments, int depth ) {
         this.path = path;
         this.segments = segments;
         this.depth = depth;
      }

      public String getPath() {
         return path;
      }

      public int segmentCount() {
         // Verbatim paths carry no segment array, so they report zero segments and evaluate goes
         // straight to serialize.
         if ( segments == null ) {
            return 0;
         }
         return segments.length;
      }

      public int getDepth() {
         return depth;
      }

      public String getSegment( int i ) {
         return segments[i];
      }

      private static String toXPath( String path ) {
         // Strips a leading "$", the "x" of "x." or a leading "/json", then one leading slash,
         // before walking the rest character by character.
         String expression = path;
         if ( expression.startsWith( "$" ) ) {
            expression = path.substring( 1 );
         } else if ( expression.startsWith( "x." ) ) {
            expression = path.substring( 1 );
         } else if ( expression.startsWith( "/json" ) ) {
            expression = path.substring( 5 );
         }
         if ( expression.startsWith( "/" ) ) {
            expression = expression.substring( 1 );
         }
         StringBuilder xpathBuf = new StringBuilder( "/" );
         boolean inspect = false;
         StringBuilder inspectBuf = new StringBuilder();
         // prev holds the last character seen, including skipped quotes, so a "]" can tell whether
         // a quoted name just closed.
         char prev = '/';
         for ( int i = 0; i < expression.length(); i++ ) {
            // Outside brackets a dot starts a new segment unless the buffer already ends with "/",
            // so a leading dot adds nothing; inside brackets the dot is kept as text.
            if ( expression.charAt( i ) == '.' ) {
               if ( inspect ) {
                  inspectBuf.append( "." );
               } else {
                  if ( xpathBuf.charAt( xpathBuf.length() - 1 ) != '/' ) {
                     xpathBuf.append( "/" );
                  }
               }
            } else if ( expression.charAt( i ) == '[' ) {
               // Characters after "[" collect in inspectBuf until "]" decides how they are
               // written.
               inspect = true;
               inspectBuf.setLength( 0 );
            } else if ( inspect && expression.charAt( i ) == '\'' ) {
               // the quotes around an identifier are skipped
            } else if ( expression.charAt( i ) == ']' ) {
               inspect = false;
               String inspectString = inspectBuf.toString();
               // Worked example: "$.store['book'][0].title" first gives "/store"; the quoted book
               // becomes "/store/book", the digits give "/store/book[0]", and the tail ends as
               // "/store/book[0]/title".
               if ( prev == '\'' ) {
                  // after close single quotes, can only be a field name
                  if ( xpathBuf.charAt( xpathBuf.length() - 1 ) != '/' ) {
                     xpathBuf.append( "/" );
                  }
                  xpathBuf.append( inspectString );
               } else if ( StringUtil.isDigits( inspectString ) || inspectString.startsWith( "last()" ) || inspectString.startsWith( "@" ) || inspectString.equals( "*" ) ) {
                  // it is an index, use XPATH index
                  xpathBuf.append( "[" ).append( inspectBuf ).append( "]" );
               } else {
                  // otherwise, we can append the string to the path just ignore the brackets
                  xpathBuf.append( inspectString );
               }
            } else if ( inspect ) {
               inspectBuf.append( expression.charAt( i ) );
            } else {
               // Ordinary characters outside brackets extend the current segment.
               xpathBuf.append( expression.charAt( i ) );
            }
            prev = expression.charAt( i );
         }
         if ( xpathBuf.toString().equals( "/" ) ) {
            xpathBuf.setLength( 0 );
            xpathBuf.append( "/*" );
         }
         return xpathBuf.toString();
      }
   }
}
