package SelveVik;

import java.util.Vector;

/**
 * A FeedSink implementation that renders an RSS (or generic) feed as jQuery Mobile HTML for phones.
 */
public class PhoneRssRenderer implements FeedSink {
  private StringBuffer pageBuffer = new StringBuffer(); // HTML output.
  private StringBuffer itemsBuffer = new StringBuffer();
  private StringBuffer headerBuffer = new StringBuffer();
  private Attribute context = null; // Root context of the output.
  private Operation currentPage = null;
  private int itemCounter = 1;
  private boolean nonRssFlag = false;

  /**
   * Rendering support for phone output.
   */
  public PhoneRssRenderer() {
  }

  /**
   * Starts the output of the items in the feed.
   * 
   * @param context Current evaluation context.
   * @exception CodedException2 Thrown if the output cannot be written.
   */
  @Override
  public void visitNode(Context context) throws CodedException2 {
    String pageBase;

    if (RsbUtils.containsText("ex_non_rss", context.options)) {
      nonRssFlag = true;
    }

    if (this.context == null) {
      this.context = context.getRootItem();
    }

    pageBase = "";
    if (context.options.stack.size() > 0) {
      OperationRef currentOperation = ((OperationRef)context.options.stack.peek());
      if (currentOperation != null) {
        currentPage = currentOperation.getScript();
      }
    }
    else {
      pageBase = this.context.getString("_opname", false);
      if (pageBase != null) {
        currentPage = (Operation)context.options.operations.get(pageBase);
      }
    }

    if ((currentPage != null) && (!RsbUtils.isEmpty(currentPage.title))) {
      pageBase = currentPage.title;
    }

    pageBuffer.append(PhoneRssRenderer.pageHeader(pageBase));
    pageBuffer.append("<div data-role=\"page\" id=\"items\">\n" +
                      "  <div data-role=\"header\">\n");
    pageBuffer.append("    <h1>").append(RsbUtils.escapeXml(pageBase)).append("</h1>\n");
    pageBuffer.append("  </div>\n" +
                      "  <div data-role=\"content\">\n" +
                      "    <ul data-role=\"listview\" data-filter=\"true\">\n");
    flushOutput(context);
  } // render

  /**
   * Renders the current item in the feed.
   * 
   * @param context Current evaluation context.
   * @param item Attribute for the current item in the feed.
   * @exception CodedException2 Thrown if rendering of the item fails.
   */
  @Override
  public void visit(Context context, Attribute item) throws CodedException2 {
    String itemIndex;
    String title;
    String infoURL;
    String description;
    Vector names;
    StringBuffer output;
    StringBuffer target;
    ParamMapping mapping;
    String value;

    itemIndex = "item" + itemCounter++;
    title = joinWithSeparator(item.getValues("rss:title", true), "Untitled " + itemIndex, true);

    pageBuffer.append("      <li>\n");
    infoURL = joinEscaped(item.getValues("rsb:infourl", true));
    if (!RsbUtils.isEmpty(infoURL)) {
      pageBuffer.append("        <h3 class=\"ui-li-heading\"><a href=\"")
                .append(infoURL).append("\" rel=\"external\">")
                .append(title).append("</a></h3>\n");
    }
    pageBuffer.append("        <h3 class=\"ui-li-heading\"><a href=\"#")
              .append(itemIndex).append("\">").append(title).append("</a></h3>\n");
    description = joinEscaped(item.getValues("phone:shortdesc", true));
    if (!RsbUtils.isEmpty(description)) {
      pageBuffer.append("        <p class=\"ui-li-desc\">").append(description).append("</p>\n");
    }
    pageBuffer.append("      </li>\n");
    flushOutput(context);

    itemsBuffer.append("<div data-role=\"page\" id=\"").append(itemIndex).append("\">\n");
    itemsBuffer.append("  <div data-role=\"header\">\n");
    itemsBuffer.append("    <h1>").append(title).append("</h1>\n");
    itemsBuffer.append("  </div>\n" +
                       "  <div data-role=\"content\">\n");

    names = item.getNames((String)null, false);
    if (names.size() > 0) {
    }

    output = new StringBuffer();
    for (int i = 0; i < names.size(); i ++) {
      value = (String)names.elementAt(i);
      mapping = RsbUtils.parseItemRef(value);
      if (mapping != null) {
        if ((mapping.prefix != null) && (mapping.prefix.equals("rss")) &&
            (nonRssFlag)) {
          continue;
        }

        // Title and description go straight into the item page; other fields follow them.
        target = output;
        if ((mapping.qualifiedName.equals("rss:title")) ||
            (mapping.qualifiedName.equals("rss:description"))) {
          target = itemsBuffer;
        }

        target.append("<h4>").append(RsbUtils.escapeXml(mapping.qualifiedName)).append("</h4>\n");

        value = joinWithEscape(item.getValues(value, true),
                               (!mapping.qualifiedName.equals("rss:description")));
        if ((value.toLowerCase().startsWith("http://")) ||
            (value.toLowerCase().startsWith("https://"))) {
          target.append("<a href=\"").append(value).append("\" rel=\"external\">").append(value)
                .append("</a>");
        }
        else {
          target.append(value).append("\n");
        }
      }
    } // for

    itemsBuffer.append(output);
    itemsBuffer.append("  </div>\n" +
                       "</div>\n");
  } // renderItem

  /**
   * Ends the output: closes the item list, then writes the item pages and the page footer.
   * 
   * @param context Current evaluation context.
   * @exception CodedException2 Thrown if the output cannot be written.
   */
  public void end(Context context) throws CodedException2 {
    pageBuffer.append("    </ul>\n" +
                      "  </div>\n" +
                      "</div>\n");
    pageBuffer.append(itemsBuffer).append(PhoneRssRenderer.pageFooter());
    flushOutput(context);
  } // end

  /**
   * Gets the HTML used at the top of the phone HTML pages.
   * 
   * @param pageTitle Page title text.
   * @return String Resulting HTML header.
   */
  public static String pageHeader(String pageTitle) {
    StringBuffer output;

    output = new StringBuffer();
    output.append("<!DOCTYPE html>\n<html>\n  <head>\n");
    output.append("    <title>").append(RsbUtils.escapeXml(pageTitle)).append("</title>\n");
    output.append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />")
          .append("\n    <link rel=\"stylesheet\" href=\"http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.css\" />")
          .append("\n    <script src=\"http://code.jquery.com/jquery-1.4.4.min.js\"></script>\n");
    output.append("    <script language=javascript>\n" +
                  "      $(document).bind(\"mobileinit\",function(){$.mobile.ajaxFormsEnabled=false;});\n" +
                  "    </script>\n");
    output.append("    <script src=\"http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.js\"></script>\n")
          .append("  </head>\n<body>\n");
    return (output.toString());
  }

  /**
   * Gets the HTML used at the end of the phone HTML pages.
   * 
   * @return String Resulting HTML footer.
   */
  public static String pageFooter() {
    return ("</body>\n</html>");
  }

  /**
   * Generates HTML for a form field.
   * 
   * @param name field name.
   * @param id Element id of the field.
   * @param dataType field datatype.
   * @param defaultValue default field value.
   * @param prompt Prompt for the field.
   * @param options Choices for a select list; null or empty for a text field.
   * @return String Resulting HTML for the field.
   */
  public static String formField(String name, String id, String dataType, String defaultValue,
                                 String prompt, Vector options) {
    StringBuffer output;

    if (dataType == null) {
      dataType = "";
    }
    if (defaultValue == null) {
      defaultValue = "";
    }
    if (prompt == null) {
      prompt = "";
    }

    output = new StringBuffer();
    output.append("    <div data-role=\"fieldcontain\">\n");
    output.append("      <label for=\"").append(id).append("\">")
                                .append(RsbUtils.escapeXml(name)).append(":</label>\n");
    if ((options != null) && (options.size() > 0)) {
      output.append("    <select name=\"").append(name).append("\" id=\"").append(id).append("\">\n");
      for (int i = 0; i < options.size(); i ++) {
        output.append("      <option value=\"").append(options.get(i)).append("\"");
        if (defaultValue.equals(options.get(i))) {
          output.append(" selected=\"true\"");
        }
        output.append(">").append(RsbUtils.escapeXml((String)options.get(i))).append("</option>\n");
      }
      output.append("    </select>\n");
    }
    else {
      if (name.toLowerCase().indexOf("password") >= 0) {
        dataType = "password";
      }
      if ((dataType.toLowerCase().equals("multiline")) || (dataType.toLowerCase().equals("multi-line"))) {
        output.append("      <textarea cols=\"40\" rows=\"8\" name=\"").append(name);
        output.append("\" id=\"").append(id).append("\">");
        output.append(defaultValue);
        output.append("</textarea>\n");
      }
      else {
        output.append("<input type=\"").append(dataType);
        output.append("\" name=\"").append(name);
        output.append("\" id=\"").append(id);
        output.append("\" value=\"").append(defaultValue).append("\" />\n");
      }
    }

    output.append("<p>").append(RsbUtils.escapeXml(prompt)).append("</p>\n");
    output.append("    </div>\n");
    return (output.toString());
  } // formField

  /**
   * Outputs the current contents of the HTML buffer.
   * 
   * @param context Current evaluation context.
   * @exception CodedException2 Thrown if the output to the stream fails.
   */
  private void flushOutput(Context context) throws CodedException2 {
    try {
    byte[] outBytes = ByteStringUtils.stringToUtf8Bytes(pageBuffer.toString());
    if (context.stream != null) {
      context.stream.write(outBytes);
      context.stream.flush();
    }
    pageBuffer = new StringBuffer();
    }
    catch (Exception err) {
      throw new CodedException2("rsb:iphone_repsonse", "Unable to write Phone HTML to the response." +
                                "The write failed because of the following error." +
                                ExceptionUtils.messageOf(err));
    }
  } // flushOutput

  /**
   * Joins together the strings provided in a vector, separating the results with <br/>
   * tags. For use when joining together Vector instances whose contents will be output as
   * HTML output. This joining function escapes the data in the list.
   * 
   * @param items Vector of strings to join.
   * @return String Resulting joined string.
   */
  private static String joinEscaped(Vector items) {
    return (joinWithSeparator(items, "", true));
  } // joinEscaped

  /**
   * Joins together the strings provided in a vector, separating the results with <br/>
   * tags. For use when joining together Vector instances whose contents will be output as
   * HTML output.
   * 
   * @param items Vector of strings to join.
   * @param doEscape TRUE if the strings in the list need to be escaped.
   * @return String Resulting joined string.
   */
  private static String joinWithEscape(Vector items, boolean doEscape) {
    return (joinWithSeparator(items, "", doEscape));
  } // joinWithEscape

  /**
   * Joins together the strings provided in a vector, separating the results with <br/>
   * tags.
   * 
   * @param items Vector of strings to join.
   * @param delimiter Result for a null or empty vector; also starts a result of several strings.
   * @param doEscape TRUE if the strings in the list need to be escaped.
   * @return String Resulting joined string.
   */
  private static String joinWithSeparator(Vector items, String delimiter, boolean doEscape) {
    String output;

    output = delimiter;
    if (items != null) {
      if (items.size() == 1) {
        output = (doEscape)
                 ? RsbUtils.escapeXml((String)items.elementAt(0))
                 : (String)items.elementAt(0);
      }
      else {
        for (int i = 0; i < items.size(); i ++) {
          if (i != 0) {
            output = output + "<br/>";
          }
          output = output + ((doEscape)
                             ? RsbUtils.escapeXml((String)items.elementAt(i))
                             : (String)items.elementAt(i));
        }
      }
    }
    return (output);
  } // joinWithSeparator
} // PhoneRssRenderer
