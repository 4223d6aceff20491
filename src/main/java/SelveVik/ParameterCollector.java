/*
 * Builds a flat name/value list from a result row, using the index-map keys when present and
 * otherwise the row's column names. Empty names, names matched by the exclusion list and empty
 * values are skipped. When nothing is collected, null is returned instead of an empty list.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ParameterCollector {

    private final String[] excludedNames;

    public ParameterCollector(String[] excludedNames) {
        this.excludedNames = excludedNames;
    }

    public List<String> collect(ResultRow row) throws CodedException2 {
        List<String> parameters = null;
        parameters = new ArrayList<String>(30);

        if (row.hasIndexMap()) {
            // map the parameters
            for (String name : (Set<String>) row.getIndexMap().keySet())
                addEntry(parameters, row, name, this.excludedNames);
        } else {
            // map the parameters
            String[] columns = row.getNames();
            for (int i = 0; i < columns.length; i++)
                addEntry(parameters, row, columns[i], this.excludedNames);
        }

        if (parameters.size() > 0)
            return parameters;
        else
            return null;
    }

    private static void addEntry(List<String> parameters, ResultRow row, String name, String[] excludedNames)
            throws CodedException2 {
        // skip empty and excluded names
        if (StringUtil.isEmpty(name) || StringUtil.containsLike(excludedNames, (name)))
            return;

        // A name is added only together with its non-empty value, which keeps the list in
        // name/value pairs.
        String rawValue = row.getValue(name, 0);
        if (!StringUtil.isEmpty(rawValue)) {
            parameters.add(name);
            parameters.add(rawValue);
        }
    }
}
