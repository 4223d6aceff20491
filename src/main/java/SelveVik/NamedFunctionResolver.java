/*
 * Maps column references to ColumnDescriptors by looking up a lower-cased table display name in a
 * map of column lists. The expression's own source table overrides the table given at
 * construction. With no name, an unknown name or no matching column, resolveColumn returns null.
 * Required expressions match by namespace, and other expressions match by local name.
 */
package SelveVik;

import java.util.Hashtable;

/** An SqlContext which resolves columns against the column indexes of the referenced tables.
 */
class NamedFunctionResolver extends SqlContext {
  private Hashtable<String, ColumnList> handlersByName;
  private String tableName;
  public NamedFunctionResolver(DatabaseMetaDataImpl conn, ResultNode anchorNode, TableSource qnode, Hashtable<String, ColumnList> handlerByName) {
    super(conn, anchorNode, null);
    // Map keys are compared with this lower-cased name, so only lower-case keys can match.
    this.tableName = qnode != null ? qnode.getDisplayName().toLowerCase() : null;
    this.handlersByName = handlerByName;
  }

  @Override
  public ColumnDescriptor resolveColumn(NamedTypeBase expr) throws Exception {
    String localTableName = tableName;
    TableSource qnode = expr.getSourceNode();
    if (qnode != null) {
      localTableName  = qnode.getDisplayName().toLowerCase();
    }
    
    if (!StringUtil.isEmpty(localTableName) && handlersByName.containsKey(localTableName)) {
      ColumnList colIndex = handlersByName.get(localTableName);
      
      int index;
      if (expr.isRequired()) {
        index = colIndex.indexOfColumn(null, expr.getNamespace());
      } else {
        index = colIndex.indexOfColumn(expr.getLocalName(), null);
      }
      
      if (index > -1) {
        return colIndex.getColumn(index);
      }
    } 
    
    return null;
  }
}
