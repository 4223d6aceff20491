/*
 * Writes records as JSON objects in an array and sends them to the context's stream as it goes.
 * Unless jsonp is set, visitNode writes the opening brace and array name, records the ex_non_rss
 * option and sets the download file name. Each visit then appends one object built by
 * appendFields, separated from the previous one by a comma. loadColumnInfo writes the buffered
 * text as UTF-8 and clears it. Fields are chosen from the column info or the item's own names,
 * filtered by the select map and by the rss prefix, and every key and value goes through
 * escapeJson.
 */
package SelveVik;

import java.util.Vector;

public class JsonRecordWriter extends ODataColumnSupport
{
    /**
     * Column names of the item written last; rebuilt on every appendFields call.
     */
    private Vector columns;
    /**
     * Set by visitNode when the options contain ex_non_rss; while it is set, fields with the rss
     * prefix are left out.
     */
    private boolean nonRssMode = false;
    /**
     * Empty before the first object and ",\n" after it, so objects are joined by a comma and a
     * newline.
     */
    private String separator = "";

    /**
     * JSON text not yet written; loadColumnInfo sends it and then empties it.
     */
    protected StringBuffer output = new StringBuffer();

    private void appendFields(Attribute item) throws CodedException2
    {
        // With restrictions on, the column list comes from the inherited column names instead of
        // the item's own names.
        if (restrictEnabled)
        {
            columns = getColumnNames();
        }
        else
        {
            columns = item.getNames((String) null, false);
        }

        ParamMapping itemRef;
        boolean isFirst = true; //first one doesn't need a comma.

        for (int i = 0; i < columns.size(); ++i)
        {
            String fieldName = (String) columns.elementAt(i);

            itemRef = RsbUtils.parseItemRef(fieldName);

            // Names that RsbUtils.parseItemRef cannot parse are skipped.
            if (itemRef == null)
                continue;

            if ((itemRef.prefix != null && itemRef.prefix.equals("rss"))
                && nonRssMode)
            {
                continue;
            }

            //field restrictions
            if (selectMap.size() > 0
                && !selectMap.containsKey(itemRef.name)
                && !selectMap.containsKey("*"))
            { //field not in the mask.
                // A field is skipped when the select map is non-empty and holds neither the
                // field's name nor "*"; an empty map keeps every field.
                continue;
            }

            // isFirst turns false only once a field is written, so skipped fields never leave a
            // stray comma.
            if (!isFirst)
                output.append(",");
            else
                isFirst = false;

            String name = getColumnName(itemRef.name);

            // The key is getColumnName's result, with the raw field name passed to
            // StringUtil.orDefault as the fallback.
            output.append("\"" + escapeJson(StringUtil.orDefault(name, fieldName)) + "\":");

            Vector values = item.getValues(fieldName, true);

            // A null value list becomes JSON null, one value becomes a string, and any other count
            // becomes an array. For values a and b this writes "name":["a","b"], and an empty list
            // gives [].
            if (values == null)
            {
                output.append("null");
            }
            else if (values.size() == 1)
            {
                output.append("\"" + escapeJson((String) values.elementAt(0)) + "\"");
            }
            else
            {
                output.append("[");

                for (int j = 0; j < values.size(); ++j)
                {
                    if (j != 0)
                        output.append(",");

                    output.append("\"" + escapeJson((String) values.elementAt(j)) + "\"");
                }

                output.append("]");
            }
        } //end for (int i = 0; i < columns.size(); ...
    } //end appendFields()

    @Override
    public void visit(Context context, Attribute item)
        throws CodedException2
    {
        // Each record becomes one object, preceded by the separator left by the previous record.
        output.append(separator + "{");

        appendFields(item);

        output.append("}");

        separator = ",\n";

        // Called after every record, so each object is written and the buffer cleared before the
        // next one.
        loadColumnInfo(context);
    } //end visit()

    protected void loadColumnInfo(Context context)
        throws CodedException2
    {
        try
        {
            byte[] byteArray =
                ByteStringUtils.stringToUtf8Bytes(output.toString());

            //send the buffer to the response stream
            if (context.stream != null)
            {
                context.stream.write(byteArray);
                context.stream.flush();
            }

            // The buffer is cleared even when there is no stream, so the text is dropped rather
            // than kept for a later write.
            output.setLength(0); //reset
        }
        catch (Exception e)
        {
            // Any failure while encoding or writing is reported as a FunctionException that
            // carries the cause's message.
            throw new FunctionException("rsb:json_repsonse",
                "Unable to write JSON to the response."
                    + "The write failed because of the following error."
                    + CryptoException.messageOf(e));
        }
    }

    protected String escapeJson(String input)
    {
        if (input == null || input.length() <= 0)
            return "";

        char current = 0;
        StringBuffer builder = new StringBuffer();

        for (int index = 0; index < input.length(); ++index)
        {
            // previous holds the prior input character so that the slash case can see a preceding
            // <.
            char previous = current;
            current = input.charAt(index);

            switch (current)
            {
                case 8 :
                    builder.append("\\b");

                    break;
                case 9 :
                    builder.append("\\t");

                    break;

                case 10 :
                    builder.append("\\n");

                    break;
                case 12 :
                    builder.append("\\f");

                    break;
                case 13 :
                    builder.append("\\r");

                    break;

                case '"' :
                case '\\' :
                    builder.append('\\').append(current);

                    break;
                case '/' :
                    if (previous == '<')
                        builder.append('\\');

                    builder.append(current);

                    break;

                default :
                    if (((current < ' ')
                                || ((current >= 128) && (current < 160))
                                || ((current >= 8192) && (current < 8448)))
                                == false)
                        builder.append(current);
                    else
                    {
                        // Prefixes the hex digits of the character with zeros and keeps the last
                        // four, so the escape always has exactly four hex digits.
                        String hex =
                            "000"
                            + RsbUtils.toHex(ByteStringUtils.intToBytesWidth((int)current, 4));

                        builder.append("\\u" + hex.substring(hex.length() - 4));
                    }
                    break;
            }
        }

        return builder.toString();
    }
    
    @Override
    public void visitNode(Context context)
        throws CodedException2
    {
        // With jsonp set, only the inherited visitNode runs, so none of the JSON header, file name
        // or non-rss setting below is applied.
        if (StringUtil.parseBooleanStrict(context.getRootItem().getValue("jsonp"), false))
            super.visitNode(context);
        else
        {
            super.visitNode(context);
            if (RsbUtils.containsText("ex_non_rss", context.options))
            {
                nonRssMode = true;
            }

            // The download name is the rss:title value plus .json, or rssbus.json when that value
            // is absent.
            String fileName = "rssbus.json";
            String rssTitle = context.getRootItem().getValue("rss:title");

            if (rssTitle != null)
            {
                fileName = rssTitle + ".json";
            }

            // The Content-Disposition header is set only when the context has an _httpheaders
            // item.
            if (context.getItem("_httpheaders") != null)
            {
                context.getItem("_httpheaders").setValue(
                    "Content-Disposition",
                    "attachment; filename=" + fileName);
            }

            String jsonArrayName =
                context.getRootItem().getValue("odata:jsonarrayname");
                
            // An empty or missing odata:jsonarrayname falls back to items, so the output starts
            // with {"items":[.
            if (StringUtil.isEmpty(jsonArrayName))
                jsonArrayName = "items";

            if (RsbUtils.containsText("addparen", context.options))
            {
                output.append("{\"" + jsonArrayName + "\":[");
            }
            else
            {
                output.append("{\"" + jsonArrayName + "\":[");
            }
        }
    }
}
