/*
 * Exposes a request's service client, header list, attribute lists keyed by query clause type, and
 * property table.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public interface RequestContext {
    public CompletionState getServiceClient();

    public List<Object> getHeaders();

    public Hashtable<QueryClauseType, List<Object>> getAttributeMap();

    public Hashtable<Object, Object> getProperties();
}
