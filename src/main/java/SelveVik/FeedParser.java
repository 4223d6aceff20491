/*
 * Turns one JSON record into fields on an Attribute. parse reads the text with a lenient JsonCore,
 * and when the root is named json, addJsonProperties copies each leaf child's value into rec, with
 * '/Date(...)/' strings rewritten by convertJsonDate and literal null values marked in ph. Any
 * failure becomes a CodedException2 coded rsb:feed_parser.
 */
package SelveVik;

import java.util.Vector;

public class FeedParser {

  private static String metadataKey = "__metadata";
  private static String datePrefix = "/Date(";

  private void addJsonProperties(Attribute rec, PathNode3 xmlElement, Attribute ph, boolean makeOriginalKey) throws CodedException2 {
    Vector elements = xmlElement.getChildren();

    for (int i = 0; i < elements.size(); ++i) {
      // the node itself, not getChildren()'s detached copy, which has no children of its own
      PathNode3 el = xmlElement.childAt(i);
      String n = el.getName();

      if (!makeOriginalKey && !StringUtil.isEmpty(n))
          n = n.toLowerCase();

      if (n.equalsIgnoreCase(metadataKey)) {
        continue;
      } else {
        if (el.getChildCount() > 0) {
          continue;
        } else {
          String value0 = el.getValue();
          String value = convertJsonDate(value0);
          if (n.equals("@odata.type"))
            n = "odata:type";
          else if (n.equals("@odata.context"))
            n = "odata:context";
          else if (n.endsWith("@odata.type"))
            continue;
          if (n.contains("#"))
            n = NameUtil.parseItemRef(n).qualifiedName;
          rec.putField(n, value);
          // Only names without a colon get a null marker, so renamed odata keys never do; the test
          // reads the raw value, not the converted one.
          if (n.indexOf(":") < 0 && StringUtil.equalsIgnoreCaseDefault("null", el.getValue()))
            ph.setProperty("null:" + n, "true");
        }
      }
    }
  }

  public void parse(Attribute rec, String record, Attribute ph, boolean makeOriginalKey) throws CodedException2 {
    try {
      JsonCore parser = new JsonCore(null, new Object());
      parser.setLenient(true);
      parser.setInput(record);
      PathNode3 root = parser.select("/");
      if (root.getName().equalsIgnoreCase("json")) {
        addJsonProperties(rec, root, ph, makeOriginalKey);
      }
    } catch (Exception x) {
      throw new CodedException2("rsb:feed_parser", "RSSBus feed parser could not parse an item in the feed.");
    }
  }

  /**
   * Values longer than one character first go through StringUtil.fromJsonString. The first ')' in
   * the string ends the span, and nothing changes unless it comes after '/Date('.
   */
  private static String convertJsonDate(String dateString) {
    String convertedDateStr = dateString;
    if (convertedDateStr != null) {
      if (convertedDateStr.length() > 1) {
        convertedDateStr = StringUtil.fromJsonString(convertedDateStr, true);
      }
      int sindex = convertedDateStr.indexOf(datePrefix);
      if (sindex > -1) {
        int eindex = convertedDateStr.indexOf(')');
        if (eindex > sindex) {
          String data = convertedDateStr.substring(sindex + datePrefix.length(), eindex);
          // The search starts at index 1 so a leading minus stays: in '/Date(1000+0100)/' data
          // becomes 1000 and i grows by 10,000,000.
          int oindex = Math.max(data.indexOf('+', 1), data.indexOf('-', 1));
          if (oindex > 0)
            data = data.substring(0, oindex);
          long i = 621355968000000000L;
          try {
            i = i + ByteStringUtils.parseDecimalLong(data) * 10000L;
          } catch (Exception x) {
          }
          DateTime d = new DateTime(i);
          convertedDateStr = d.toString();
        }
      }
    }
    return convertedDateStr;
  }
}
