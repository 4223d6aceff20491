/*
 * Parses an option string of semicolon-separated name=value pairs, each value a comma list, into
 * KeyValue entries, then answers whether a given pair is covered by any entry. An empty option
 * string leaves entries null, and matches then returns false for everything.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class PseudoColumnFilter {
    private List<KeyValue> entries;

    private PseudoColumnFilter() {
    }

    public static PseudoColumnFilter parse(String value) throws Exception {
        PseudoColumnFilter filter = new PseudoColumnFilter();
        filter.entries = parseEntries(value);
        return filter;
    }

    private static List<KeyValue> parseEntries(String options) throws CodedException2 {
        if (StringUtil.isEmpty(options)) {
            return null;
        }
        List<KeyValue> entries = null;
        String[] valueSeparationLevels = StringUtil.split(options, true, ";");
        for (String pairString : valueSeparationLevels) {
            String[] pair = StringUtil.split(pairString, false, "=");
            if (pair.length != 2) {
                throw ErrorFactory.create(ErrorCategory.CORE, 327683, "Invalid value for Pseudo Columns connection option [{0}]. Expected 'name=value' pairs.", new Object[]{options});
            }
            String key = pair[0];
            // A '*' on either side becomes null, which matches treats as a wildcard.
            if (key.equals("*")) {
                key = null;
            }
            String[] valueList = StringUtil.split(pair[1], ',');
            for (int i2 = 0; i2 < valueList.length; i2++) {
                String value = valueList[i2];
                if (value.equals("*")) {
                    value = null;
                }
                KeyValue r = new KeyValue();
                // The left-hand name goes into value and each right-hand item into key, so A=x,y
                // adds two entries: A with x, and A with y.
                r.value = key;
                r.key = value;
                if (entries == null) {
                    entries = new ArrayList();
                }
                entries.add(r);
            }
        }
        return entries;
    }

    public boolean matches(String value, String key) {
        if (this.entries == null) {
            return false;
        }
        for (int i = 0; i < this.entries.size(); i++) {
            KeyValue r = this.entries.get(i);
            // An entry matches when its value is a wildcard, equals value ignoring case, or value
            // is null, and its key is a wildcard or equals key. With entries from A=x;*=z, (a, X)
            // and (B, z) match but (B, x) does not.
            if ((value == null || r.value == null || StringUtil.equalsIgnoreCase(value, r.value)) && (r.key == null || StringUtil.equalsIgnoreCase(key, r.key))) {
                return true;
            }
        }
        return false;
    }
}
