/*
 * Checked exception naming the kind of query change that failed plus an untyped detail; no message
 * reaches Exception, so getMessage is null and toString gives only the type, not the detail.
 */
package SelveVik;

public class QueryModificationException extends Exception {
    private ModificationType type;
    private Object detail;

    public QueryModificationException(ModificationType type, Object detail) {
        this.type = type;
        this.detail = detail;
    }

    public ModificationType getType() {
        return this.type;
    }

    public Object getDetail() {
        return this.detail;
    }

    @Override
    public String toString() {
        return "Internal query modification error: " + this.type;
    }

    public enum ModificationType {
        JOIN_INVERSION, JOIN_SUBQUERY_FILTER_EXECUTION, MERGE_JOIN_IMPOSSIBLE, CUSTOM_MODIFICATION
    }
}
