/*
 * Holds an ASN.1 time as text and switches between tag 23 for the two-digit-year form and tag 24
 * for the four-digit-year form. refreshTime stamps the current GMT time. getDateString expands the
 * stored text to a four-digit year without the trailing Z, and format turns that into a display
 * string. writeTo and onComplete encode and decode the text through BerBuffer under the tag that
 * is currently set.
 */
package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class Asn1Time extends Asn1Object
{
    /**
     * Raw time text as encoded, including any trailing Z; it stays empty until it is set,
     * refreshed or decoded.
     */
    String value = "";

    public Asn1Time()
    {
        this.expectedTag = 23;
        // Tag checking is off, so decoding accepts either time form, and onComplete then adopts
        // whatever tag arrived.
        setCheckTag(false);
    }

    public Asn1Time(String dateString)
    {
        this.expectedTag = 23;
        this.value = dateString;
        setCheckTag(false);
    }

    public void refreshTime()
    {
        this.value = currentUtcTime();

        // Thirteen characters is the two-digit-year form, yyMMddHHmmss plus Z; any other length
        // gets tag 24.
        if (this.value.length() == 13)
            this.expectedTag = 23;
        else
            this.expectedTag = 24;
    }

    private static String currentUtcTime()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String oldFormat = formatter.format(new Date()) + 'Z';

        formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String newFormat = formatter.format(new Date()) + 'Z';

        // Years before 2050 use the two-digit form and later years use the four-digit form. A
        // plain string comparison works because both sides are four-digit years.
        if (newFormat.substring(0, 4).compareTo("2050") < 0) {
            return oldFormat;
        }

        return newFormat;
    }

    public String getDateString()
    {
        String dateString;

        if ((this.expectedTag == 23) && (this.value.length() == 13)) {
            int year = Integer.parseInt(StringUtil.substring(this.value, 0, 2));

            // Two-digit years below 50 map to the 2000s and the rest to the 1900s: 240131120000Z
            // becomes 20240131120000Z, and 991231235959Z becomes 19991231235959Z.
            if (year < 50)
                dateString = "20" + this.value;
            else
                dateString = "19" + this.value;
        }

        else if (this.expectedTag == 24) {
            dateString = this.value;
        } else {
            // Tag 23 with a length other than 13, or any tag other than 23 and 24, cannot be
            // expanded.
            throw new ProtocolException("Could not parse the ASN.1 Date.");
        }

        if (dateString.endsWith("Z") == true) {
            dateString = StringUtil.trim(dateString, new char[] { 'Z' });
        }

        return dateString;
    }

    /**
     * The time in local time as "dd-MMM-yyyy HH:mm:ss", the form the certificate dates are shown in
     * (fractions of a second are dropped).
     */
    public String format()
    {
        String dateString = getDateString();
        try
        {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Only the first 14 characters, yyyyMMddHHmmss, are parsed, so anything after them,
            // such as fractions, is ignored.
            Date date = parser.parse(dateString.substring(0, Math.min(14, dateString.length())));
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(date);
        }
        catch (java.text.ParseException e)
        {
            throw new ProtocolException(e, 446, "Could not parse the ASN.1 Date.");
        }
    }

    @Override
    public void writeTo(BerBuffer parser)
        throws ProtocolException
    {
        byte[] bytes = StringUtil.encodeString(this.value);
        parser.writeTagged(bytes, this.expectedTag);
    }

    @Override
    protected void onComplete()
    {
        this.value = StringUtil.decodeString(this.content);
        // The tag actually read decides how getDateString interprets value.
        this.expectedTag = this.tag;
    }
}
