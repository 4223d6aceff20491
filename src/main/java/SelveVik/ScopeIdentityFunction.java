/*
 * Implements SCOPE_IDENTITY: returns an auto-increment column's value from the first fetched row
 * of the current result, or null when anything it needs is missing.
 */
package SelveVik;

import java.util.List;

class ScopeIdentityFunction extends SqlFunction {
   public ScopeIdentityFunction() {
      super("SCOPE_IDENTITY", 12, 0, 0);
   }

   @Override
   public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
      ConnectionView metadata = ctx.getBindings();
      // Only DatabaseMetaDataImpl bindings supply a result state; any other binding gives null.
      if(!(metadata instanceof DatabaseMetaDataImpl)) {
         return null;
      } else {
         Result info = ((DatabaseMetaDataImpl)metadata).getResultState();
         if(info != null && !StringUtil.isEmpty(info.getLocalName())) {
            try {
               ColumnDescriptor[] cols = metadata.findColumns(info.getName(), info.getNamespace(), info.getLocalName());

               // Returns from the first named auto-increment column once fetched results exist,
               // looking up the value by the lowercased column name.
               for(int i = 0; cols != null && i < cols.length; ++i) {
                  if(cols[i].isAutoIncrement()) {
                     String name = cols[i].getColumnName();
                     List results = info.fetchResults();
                     if(results != null && results.size() > 0 && name != null) {
                        ResultRow row = (ResultRow)results.get(0);
                        return row.get(name.toLowerCase());
                     }
                  }
               }

               return null;
            } catch (Exception e) {
               return null;
            }
         } else {
            return null;
         }
      }
   }
}
