/*
 * Writes visited records as rows of an HTML table and sends the markup to the response stream
 * after each record. The first visit emits the page head and the opening table tag, then fixes the
 * column list from that record and writes a header row; every visit writes one data row for those
 * same columns. Markup accumulates in a buffer that flushToResponse encodes as UTF-8, writes and
 * replaces. visitNode sets the content type and reads the option that turns on column skipping.
 */
package SelveVik;

import java.util.Vector;

public class HtmlTableWriter extends ODataColumnSupport {
  private boolean headerWritten = false;
  /**
   * Set by visitNode from the ex_non_rss option; when true, columns whose prefix is rss are left
   * out.
   */
  private boolean skipNonRss = false;
  private boolean htmlStarted = false;
  /** columns selected */
  private Vector selectedColumns = null;
  /** all columns */
  private Vector fieldNames = null;

  private StringBuffer buffer = new StringBuffer();

  private String buildHeaderRow(Attribute cobj) throws CodedException2 {
    StringBuilder sb = new StringBuilder();
    sb.append("<tr>");
    // The column source depends on restrictEnabled: the configured column names, or all names of
    // the first record.
    if (restrictEnabled) {
      fieldNames = getColumnNames();
    } else {
      fieldNames = cobj.getNames((String) null, false);
    }

    for (int i = 0; i < fieldNames.size(); i++) {
      String dataName = (String)fieldNames.elementAt(i);

      ParamMapping param = RsbUtils.parseItemRef(dataName);

      if (param == null) {
        continue;
      }

      if (param.prefix != null && param.prefix.equals("rss")) {

        if (skipNonRss) {
          continue;
        }
      }

      // restrict columns
      if (selectMap.size() > 0 && !selectMap.containsKey(param.name) && !selectMap.containsKey("*")) {
          continue;
      }

      // Columns keep their raw reference string so data rows can look values up with it, while the
      // header shows the parsed name.
      selectedColumns.add(dataName);
      appendHeaderCell(sb, param);
    }
    sb.append("</tr>\n");
    return sb.toString();
  }

  private void appendHeaderCell(StringBuilder sb, ParamMapping param) {
    String cn = param.name;
    // Unless restricted, a mapped display name replaces the parsed name when it is non-empty.
    if (!restricted) {
      cn = StringUtil.firstNonEmpty(getColumnName(param.name), cn);
    }
    sb.append("<th>").append(StringUtil.escapeHtml(cn)).append("</th>");
  }

  private String buildDataRow(Attribute cobj) throws CodedException2 {
    StringBuilder sb = new StringBuilder();
    sb.append("<tr>");

    // Rows reuse the columns chosen for the header, so names first seen in later records are not
    // shown.
    for (int i = 0; selectedColumns != null && i < selectedColumns.size() ; i++) {
      String col = (String) selectedColumns.elementAt(i);
      String value = buildCell(cobj, col);
      sb.append("<td>").append(StringUtil.escapeHtml(value)).append("</td>");
    }

    sb.append("</tr>\n");
    return sb.toString();
  }

  private String buildCell(Attribute obj, String col) throws CodedException2 {
    String type = getColumnType(col);
    String value = joinValues(obj.getValues(col, true));

    // Empty values skip formatValue, so an empty cell stays empty whatever the column type.
    if (!RsbUtils.isEmpty(type) && !RsbUtils.isEmpty(value)) {
      value = formatValue(value, type);
    }

    return value;
  }

  private void writeHtmlHead(Context ctc1) {
    Attribute prof = null;

    buffer.append("<html>\n");
    buffer.append("<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />");

    boolean writeDefaultStyle = true;

    // Any failure while reading or escaping the profile's style sheet is swallowed, leaving the
    // default inline style.
    if (ctc1 != null) {
      prof = ctc1.peekItem("_profile");

      if (prof != null) {
        try {
          String style = RsbUtils.escapeXml(prof.getValue("htmlcsssheet"));

          // custom style sheet
          if (style != null) {
            writeDefaultStyle = false;
            buffer.append("<link href=\""+style+"\" rel=\"stylesheet\" type=\"text/css\"></link>");
          }
        } catch (Exception e){
        }
      }
    }

    if (writeDefaultStyle) {
      buffer.append("<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} </style>\n");
    }

    buffer.append("</head>\n");
    buffer.append("<body>\n");
  }

  @Override
  public void visit(Context cp, Attribute cobj) throws CodedException2 {
    if (!htmlStarted) {
      writeHtmlHead(cp);
      htmlStarted = true;
    }

    if (!headerWritten) {
      // start the table
      buffer.append("<table>");
      headerWritten = true;
    }

    // check for selected columns
    if (selectedColumns == null) {
      // A null list marks the first record; creating it here makes the header row get written
      // exactly once.
      selectedColumns = new Vector();
      buffer.append(buildHeaderRow(cobj));
    }

    buffer.append(buildDataRow(cobj));

    flushToResponse(cp);
  }

  protected void flushToResponse(Context ctc) throws CodedException2 {
    byte[] bytes = null;

    try {
      bytes = ByteStringUtils.stringToUtf8Bytes(buffer.toString());
      // With no stream the markup is still discarded when the buffer is replaced, while a failed
      // write keeps it for the next flush and raises a coded error.
      if (ctc.stream != null) {
        ctc.stream.write(bytes);
        ctc.stream.flush();
      }

      buffer = new StringBuffer();
    } catch (Exception e){
      throw new CodedException2("rsb:html_repsonse", "Unable to write HTML to the response."
                                 + "The write failed because of the following error."
                                 + ExceptionUtils.messageOf(e));
    }
  }

  /*
   * Concatenates multiple values into single value usable as a table cell.
   */
  private String joinValues(Vector v) {
    String out = "";

    // A null or empty vector yields an empty string.
    if (v != null) {
      if (v.size() == 1) {
        // A single value is used as is; with several values, commas inside each are escaped with
        // '/' before joining.
        out = (String) v.elementAt(0);
      } else {
        for (int i = 0; i < v.size(); i++) {
          if (i != 0) {
            out +=  ',';
          }
          out += RsbUtils.escapeChars((String)v.elementAt(i), new char[] {','}, '/');
        }
      }
    }
    return out;
  }

  @Override
  public void visitNode(Context ctc) throws CodedException2 {
    super.visitNode(ctc);

    if (ctc.getItem("_httpheaders") != null) {
      ctc.getItem("_httpheaders").setValue("Content-Type", "text/html");
    }

    if (RsbUtils.containsText("ex_non_rss", ctc.options)) {
      skipNonRss = true;
    }
  }
}
