/*
 * Script element that copies attribute values from one context item to another, following a map
 * string. The constructor binds the from, to and map expressions from XML attributes, and accept
 * wraps doTransform with start, error and end notifications. doTransform parses the map into a
 * destination-to-source table, caches it in the shared mapping field, and copies each source value
 * into numbered destination names through copyValues.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapTransform
  implements Visitable
{
  static final PrefixedNames SOURCE_INFO = new PrefixedNames("map", "rsb:map", 
    "api:map", "arc:map");

  private String name = null;

  private FormatParser fromExpr;

  private FormatParser toExpr;

  private FormatParser mapExpr;

  Hashtable mapping = null;

  String mapString = null;

  private XmlElement element;

  public MapTransform(XmlElement e)
    throws ContextualException
  {
    this.element = e;

    this.name = SOURCE_INFO.resolveForRequest(this.element);

    int cnt = 0;
    for (Enumeration eattrs = this.element.attributes.elements(); eattrs.hasMoreElements(); ) {
      XmlAttribute at = (XmlAttribute)eattrs.nextElement();
      String atname = at.getName();
      String atvalue = at.getValue();

      // Any attribute name starting with in or out also counts as from or to, and a repeated
      // attribute replaces the earlier expression.
      if ((atname.equals("from")) || (atname.startsWith("in")))
        this.fromExpr = new FormatParser(atvalue, this.element);
      else if ((atname.equals("to")) || (atname.startsWith("out")))
        this.toExpr = new FormatParser(atvalue, this.element);
      else if (atname.equals("map"))
        this.mapExpr = new FormatParser(atvalue, this.element);
      else {
        throw new ContextualException(getName(), "Unknown attribute \"" + 
          atname + "\".", this.element);
      }cnt++;
    }

    if ((this.fromExpr == null) || (this.toExpr == null) || (this.mapExpr == null)) {
      throw new ContextualException(getName(), 
        "The \"from\", \"to\" and \"map\" attributes must be specified.", 
        this.element);
    }
  }

  private static void copyValues(String fromname, String toname, Attribute attsrc, Attribute attdest)
    throws CodedException2
  {
    Vector vval = attsrc.getValues(fromname, true);
    if (vval == null) {
      return;
    }
    for (int x = 0; x < vval.size(); x++) {
      // Destination names are numbered from 1: three source values under b become a#1, a#2 and
      // a#3.
      attdest.setValue(toname + "#" + (x + 1), (String)vval.elementAt(x));
    }
  }

  @Override
  public void accept(Context context)
    throws CodedException2
  {
    context.setLocation(this.element.location);
    context.notifyStart(this);
    try
    {
      doTransform(this, context);
    } catch (CodedException2 ex) {
      context.notifyError(this, ex);
      // The exception is reported and then rethrown, and notifyEnd runs whether or not doTransform
      // failed.
      throw ex; } finally {
      context.notifyEnd(this);
    }
  }

  public static void doTransform(MapTransform o, Context context)
    throws CodedException2
  {
    MapTransform mp = o;

    Attribute attsin = context.getItem(mp.fromExpr.evaluate(context));
    if (attsin == null) {
      throw new ContextualException(mp.getName(), "The input item " + 
        mp.fromExpr.evaluate(context) + " could not be found.", mp.element);
    }
    Attribute attsout = context.ensureItem(mp.toExpr.evaluate(context));

    // The table is parsed on first use and again on every call when the map expression is
    // formatted; otherwise the cached mapping is reused.
    if ((mp.mapString == null) || (mp.mapExpr.isFormatted())) {
      int state = 1;
      int AFTER_FROM = 2;

      mp.mapString = mp.mapExpr.evaluate(context);
      mp.mapping = new Hashtable();
      String mapfrom = null;
      String mapto = "";

      for (int cidx = 0; cidx < mp.mapString.length(); cidx++) {
        char ch = mp.mapString.charAt(cidx);

        // Letters, digits and : @ # _ * build a token, as does a hyphen that is neither last nor
        // followed by >. Anything else ends the token, so a -> b, c -> d yields a, b, c, d.
        if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= '0') && (ch <= '9')) || (ch == ':') || (ch == '@') || (ch == '#') || (ch == '_') || (ch == '*') || ((ch == '-') && (cidx + 1 < mp.mapString.length()) && (mp.mapString.charAt(cidx + 1) != '>'))) {
          mapto = mapto + ch;
        }
        else if (!mapto.equals("")) {
          if (state == 1) {
            mapfrom = mapto.toString();

            state = AFTER_FROM;
            mapto = "";
          }
          else {
            state = 1;

            // Tokens pair up in order, and the first of each pair becomes the key: a -> b stores a
            // as the destination and b as the source.
            mp.mapping.put(mapfrom, mapto);
            mapto = "";
          }
        }
      }
      // A leftover lone token, or a pair missing its second token, makes the map invalid.
      if (!mapto.equals(""))
      {
        if (state == AFTER_FROM) {
          mp.mapping.put(mapfrom, mapto);
        } else {
          throw new ContextualException(mp.getName(), "Invalid map string.", 
            mp.element);
        }
      }
      else if (state == AFTER_FROM) {
        throw new ContextualException(mp.getName(), "Invalid map string.", 
          mp.element);
      }
    }
    String key;
    boolean isAggregate = false;

    for (Enumeration enummap = mp.mapping.keys(); enummap.hasMoreElements(); ) {
      // This check runs at the top of the next pass, so it fires only when another entry is
      // enumerated after an aggregate one.
      if (isAggregate)
      {
        throw new ContextualException(mp.getName(), 
          "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.", 
          mp.element);
      }

      key = (String)enummap.nextElement();
      String value = (String)mp.mapping.get(key);

      int starIndex = key.indexOf(42);
      int value_starIndex = value.indexOf(42);

      if (value_starIndex != -1)
      {
        isAggregate = true;
        if (starIndex == -1) {
          throw new ContextualException(mp.getName(), 
            "If the source maps to more than one attribute, the destination cannot be a single attribute.", 
            mp.element);
        }

        // For out:* -> in:*, a source name in:x keeps its text after the star, giving destination
        // out:x, whose values land in out:x#1 onward.
        Vector vavals = attsin.findNames(value);

        for (int tempx = 0; tempx < vavals.size(); tempx++) {
          String newkey = "" + key.substring(0, starIndex);

          String val = (String)vavals.elementAt(tempx);
          copyValues(val, newkey + val.substring(value_starIndex), 
            attsin, attsout);
        }
      }
      else
      {
        copyValues(value, key, attsin, attsout);
      }
    }
  }

  public String getName() {
    return this.name;
  }
}
