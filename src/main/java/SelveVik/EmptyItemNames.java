/*
 * Returns an empty string for any node that is not an UpdateStatement; otherwise walks the
 * statement's items in order.
 */
package SelveVik;

/**
 * Joins, comma separated, the names of the update items that are identities
 * or have no bound value.
 */
public class EmptyItemNames {

    public String joinMissingNames(ResultNode node) throws CodedException2 {
        StringBuffer buf = new StringBuffer(200);
        if (node instanceof UpdateStatement) {
            for (NamedTypeBase step : ((UpdateStatement) node).getItems()) {
                boolean isEmpty = false;
                // Identity items always count as empty; simple items count when their parent type
                // is null or has no raw value; other items never count.
                if (step.isIdentifiable()) {
                    isEmpty = true;
                } else if (step.isSimple()) {
                    NamedValueRef binding = ((NamedValueRef) step.getParentType());
                    if (binding == null || binding.getRaw() == null) {
                        isEmpty = true;
                    }
                }
                if (isEmpty) {
                    // Commas go only between names, so items a (identity), b (bound) and c
                    // (unbound) give "a,c".
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(step.getLocalName());
                }
            }
        }
        return buf.toString();
    }

}
