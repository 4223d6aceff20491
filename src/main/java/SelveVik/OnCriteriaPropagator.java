/*
 * Builds sets of columns known to be equal when the object is constructed. For each TableSource it
 * gathers the ValueMap conditions and links each column to every column it is compared with by
 * EQUAL. It then calls mergeSets and reports the sets to the visitor. getResult returns them, or
 * null when none were found.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class OnCriteriaPropagator extends ArrayList<ExpressionValueMap> {
  
  private ColumnEquivalenceSets result;
  
  public OnCriteriaPropagator(List<TableSource> domains, ValueMap vmap, 
                              TableMetaCache tableCache, PacketVisitor vtr) throws Exception {
    collect(domains, vmap, tableCache, vtr);
  }
  
  private ColumnEquivalenceSets propagate(TableSource domain, ValueMap vmap, TableMetaCache tableCache,
                           ColumnEquivalenceSets iv) throws Exception {
    // A source with a parent first folds in its parent's chain, then reads values for the parent
    // filter's source instead of its own.
    if (domain.hasParent()) {
      TableSource parent = domain.getParent();
      iv = propagate(parent, vmap, tableCache, iv);
      domain = parent.getFilter().getSource();
    }

    ExpressionValueMap values = vmap.getValue(domain, -1, PropagationMode.ValuePropagation, tableCache);

    if (values == null)
      return iv;

    for (RowKey col : values.keySet()) {
      if (iv == null)
        iv = new ColumnEquivalenceSets();

      // Each column joins its own set, so it appears even without partners.
      iv.addEquivalent(col, col);

      DisjunctiveCondition comp = values.get(col);
      for (Object cond : comp) {
        for (ComparisonTerm op : (CandidateList) cond) {
          RowKey col2 = op.getValue();
          if (col2.isNull() || !op.getOperator().equals(CompareOp.EQUAL)) {
            continue;
          }
          
          // Comparing a column with itself adds nothing.
          if (col.compareRows(col2) == 0) {
            continue;
          }
          iv.addEquivalent(col2, col);
        }
      }
    }
    return iv;
  }

  private void collect(List<TableSource> domains, 
                       ValueMap vmap, TableMetaCache tableCache, PacketVisitor vtr)
                       throws Exception {
    // With verboseLogging on, nothing is collected and getResult stays null.
    if (ExecModel.verboseLogging)
      return;

    ColumnEquivalenceSets iv = null;
    for (TableSource domain : domains) {
      iv = propagate(domain, vmap, tableCache, iv);
    }
      
    if (iv != null) {
      iv.mergeSets();
      
      // Lines read like "A.x == B.y", one per set.
      if (!(vtr instanceof NoOpListener) && iv.size() > 0) {
        StringBuilder str = new StringBuilder("ON criteria propagation (equal source columns)");
        for (HashSet<RowKey> cols : iv) {
          boolean first = true;
          StringBuilder buf = new StringBuilder();
          for (RowKey col : cols) {
            if (!first) {
              buf.append(" == ");
            }
            first = false;

            buf.append(col.getName()).append(".").
              append(col.getColumn().getText());
          }

          str.append("\n").append(buf);
        }
        
        vtr.visitTextNode(str.toString(), OutputCategory.COMMENTS);
      }
    }
            
    // An empty collection of sets is stored as null too.
    result = (iv == null || iv.size() == 0) ? null : iv;
  }

  public ColumnEquivalenceSets getResult() {
    return result;
  }

}
