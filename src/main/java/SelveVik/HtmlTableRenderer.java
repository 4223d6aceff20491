/*
 * Renders every named attribute of an RSS item as an HTML table of name/value rows sorted by name,
 * with multi-valued attributes shown as a nested one-column table.
 */
package SelveVik;

import java.util.Arrays;
import java.util.Vector;

class HtmlTableRenderer implements ValueEvaluator {
	@Override
	public String evaluate(ResultRow row, String[] args) throws CodedException2 {
		String result = "<table>";
		Attribute m = ((RssItemWrapper) row).getItem();
		Vector v = m.getNames("*", false);
		String[] names = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			names[i] = (String) v.elementAt(i);
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			String val = "";
			Vector w = m.getValues(names[i], false);
			if (w != null && w.size() > 1) {
				val = val + "<table>";
				for (int j = 0; j < w.size(); j++)
					val = val + "<tr><td>" + NameUtil.escapeXml((String) w.elementAt(j)) + "</td></tr>";
				val = val + "</table>";
			} else {
				// Zero or one value takes the row's own value; a null here is concatenated into
				// the cell as the text "null".
				val = row.getValue(names[i]);
				if (val != null)
					val = NameUtil.escapeXml(val);
			}
			result = result + "<tr><td>" + NameUtil.escapeXml(names[i]) + "</td><td>" + val + "</td></tr>";
		}
		result = result + "</table>";
		return result;
	}
}
