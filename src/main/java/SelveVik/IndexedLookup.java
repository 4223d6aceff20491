package SelveVik;

/**
 * A CriteriaResolver that maps each key of a column list to the column info at the same index.
 *
 */
public class IndexedLookup extends CriteriaResolver {


   private ColumnDescriptor[] functions;
   private CloneableList<NamedTypeBase> keys;

   public IndexedLookup(CloneableList<NamedTypeBase> scn, ColumnDescriptor[] fns) {
      this.keys = scn;
      this.functions = fns;
   }

   @Override
   public ColumnDescriptor resolveCriteria(TableSource scope, NamedTypeBase criteria) throws Exception {
      int ix = keys.indexOf(criteria);
      if (ix > -1) {
         return functions[ix];
      }
      return null;
   }


}
