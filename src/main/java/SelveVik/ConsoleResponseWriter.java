/*
 * Prints each visited record to the context's output stream as text. visitNode reads the options
 * first to pick the layout and the column width. Each visit clears the per-record lines, has
 * appendItem build them from the record's attribute names sorted alphabetically, and flushes the
 * buffer as UTF-8. The vertical layout prints every item as a block of name : value lines. The
 * tabular layout writes a header row on the first record, and that record's names become the
 * columns that later records fill.
 */
package SelveVik;

import java.util.Arrays;
import java.util.Vector;

/**
 * Writes the rowset to the console.
 */
public class ConsoleResponseWriter implements FeedSink {

    /**
     * Column width in characters; visitNode can replace it from maxLength but never sets it below
     * 10.
     */
    private int maxWidth = 20;
    // 0 lists each item vertically, 1 writes one padded row per item under a header
    private int mode = 0;
    private int count = 0;
    /**
     * Column names taken from the first record in tabular mode; later records print only these
     * names, so names first seen in a later record are not shown.
     */
    private Vector names = null;
    private StringBuffer buffer = new StringBuffer();
    private int itemIndex = 0;
    private String headerLine = "";
    private String valueLine = "";

    private void appendItem(Attribute item) {

        Vector nameList = item.getNames((String) null, false);
        String[] sortedNames = new String[nameList.size()];

        for (int i = 0; i < nameList.size(); i++) {
            sortedNames[i] = (String)nameList.elementAt(i);
        }

        Arrays.sort(sortedNames);

        if (mode == 0) {
            valueLine += "\n  ##### Item " + itemIndex + "#####\n";

            for (int i = 0; i < sortedNames.length; i++) {
                String name = sortedNames[i];
                // Only names that NameUtil.parseItemRef accepts appear in the vertical layout.
                if (NameUtil.parseItemRef(name) != null) {
                    valueLine += "\n" + padValue(name) + " : " + joinValues(item.getValues(name, true));
                }
            }
        }
        else {
            if (names == null)
            {
                names = new Vector();

                for (int i = 0; i < sortedNames.length; i++) {
                    String name = sortedNames[i];

                    ParamMapping itemName = NameUtil.parseItemRef(name);

                    // Columns skip names whose parsed prefix is rss.
                    if (itemName != null && (itemName.prefix == null || !itemName.prefix.equals("rss")))
                    {
                        names.add(name);

                        headerLine += padValue(itemName.name);
                        valueLine += padValue(joinValues(item.getValues(name, true)));
                        count += 1;
                    }
                }

                // If every name was filtered out, all names become columns, and the raw name is
                // the header wherever it does not parse.
                if (count == 0) {
                    for (int i = 0; i < sortedNames.length; i++) {
                        String name = sortedNames[i];

                        ParamMapping itemName = NameUtil.parseItemRef(name);
                        names.add(name);

                        headerLine += padValue(itemName != null ? itemName.name : name);
                        valueLine += padValue(joinValues(item.getValues(name, true)));
                        count += 1;
                    }
                }
            }
            else
            {
                for (int i = 0; i < names.size(); i++) {
                    final String name = (String)names.elementAt(i);
                    valueLine += padValue(joinValues(item.getValues(name, true)));
                }
            }
        }
    }

    @Override
    public void visit(Context ctx, Attribute record)
            throws CodedException2
    {
        count = 0;
        itemIndex += 1;

        headerLine = "";
        valueLine = "";

        appendItem(record);

        // headerLine stays empty in vertical mode, so there the first record is preceded by a
        // blank line.
        if (itemIndex == 1)
            buffer.append(headerLine + "\n");
        buffer.append(valueLine + "\n");

        flushBuffer(ctx);
    }

    private void flushBuffer(Context ctx) throws CodedException2 {
        try {
            final byte[] bytes = ByteStringUtils.stringToUtf8Bytes(buffer.toString());

            if (ctx.stream != null) {
                ctx.stream.write(bytes);
                ctx.stream.flush();
            }

            // The buffer is replaced only after a successful write; if the write fails, its text
            // is kept and sent again with the next flush.
            buffer = new StringBuffer();
        } catch (Exception e) {
            throw new CodedException2("rsb:console_repsonse",
                "Unable to write to the console." +
                    "The write failed because of the following error." +
                    CryptoException.messageOf(e));
        }
    }

    private String joinValues(Vector value) {
        String result = "";

        if (value != null) {
            // A single value is returned as is; several values are joined with commas after each
            // one passes through NameUtil.escapeChars for ','.
            if (value.size() == 1)
                result = (String)value.elementAt(0);
            else {
                for (int i = 0; i < value.size(); i++) {
                    if (i != 0)
                        result += ',';
                    String v = (String)value.elementAt(i);
                    result += NameUtil.escapeChars(v, new char[]{','}, '/');
                }
            }
        }

        return result;
    }

    private String padValue(String value) {

        // Values longer than maxWidth - 1 are cut to maxWidth - 6 characters plus " ...": with
        // width 20, a 25-character value becomes 14 characters and the marker, 18 in all, before
        // padding.
        if (value.length() > maxWidth - 1) {
            value = value.substring(0, maxWidth - 6) + " ...";
        }

        // Vertical mode pads on the right and tabular mode on the left, so table columns are
        // right-aligned.
        while (maxWidth - value.length() > 0) {
            if (mode == 0) {
                value = value + " ";
            }
            else {
                value = " " + value;
            }
        }

        return value;
    }

    @Override
    public void visitNode(Context ctx) throws CodedException2 {
        // The useCache option selects the tabular layout.
        if (ctx.options.useCache)
            mode = 1;

        String maxLen = ctx.options.maxLength;

        if (maxLen != null) {
            int i = NameUtil.parseIntSafe(maxLen);

            if (i != 0) {
                maxWidth = i;
            }

            if (maxWidth < 10) {
                maxWidth = 10;
            }
        }
    }
}
