/*
 * Builds a SQL command from before and after key lists and renders it through a DatabaseDriver.
 * With only before keys it builds a delete filtered on every before key. With after keys it builds
 * an upsert or insert when useAfter is set or there are no before keys; otherwise it builds an
 * update that sets the changed after keys, filtered by the before keys. Each value becomes a
 * params entry named "_n" and is referenced as "@_n", where n is the size of params at that
 * moment. render appends to params without clearing it.
 */
package SelveVik;

import java.util.ArrayList;

public class RelativeOrderClause {
   public String schemaName = "";
   public String tableName = "";
   public String columnName = "";
   public ArrayList<OrderItem> beforeKeys = new ArrayList<OrderItem>();
   public ArrayList<OrderItem> afterKeys = new ArrayList<OrderItem>();
   public ArrayList<OrderItem> params = new ArrayList<OrderItem>();
   public boolean useAfter = false;
   public boolean qualified = false;

   public RelativeOrderClause() {
      super();
   }

   public String render() throws Exception {
      return render(null);
   }

   public String render(DatabaseDriver dialect) throws Exception {
      ResultNode cmd;
      // At least one key list must be non-empty.
      if (this.afterKeys.size() == 0 && this.beforeKeys.size() == 0)
         throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to execute command: either 'after' or 'before' must be present.");
      if (this.afterKeys.size() == 0)
         cmd = this.buildBefore();
      else if (this.useAfter || this.beforeKeys.size() == 0)
         cmd = this.buildAfter();
      else
         cmd = this.buildMixed();
      // A null dialect falls back to DatabaseDriver.createDefault.
      if (dialect== null)
         dialect= DatabaseDriver.createDefault();
      return dialect.getSqlFromCommand(cmd);
   }

   private ResultNode buildMixed() {
      CloneableList<NamedTypeBase> subCmds = new
            CloneableList<NamedTypeBase>();
      UpdateStatement result;
      for (OrderItem afterItem: this.afterKeys) {
         String afterValue = afterItem.value;
         boolean found = false;
         for (OrderItem beforeItem:this.beforeKeys) {
            // Only the first before item with the same name is compared; for after keys a=1, b=2
            // and before key a=1, only b is set.
            if (!beforeItem.name.equals(afterItem.name))
               continue;
            found = beforeItem.value.equals(afterValue);
             break;
         }
         if (!found) {
            // Numbering continues from the current params, so with empty params two set entries
            // become @_0 and @_1, and the condition starts at @_2.
            int offset = this.params.size();
            NamedColumn subCmd = new NamedColumn(RelativeOrderClause.unquote(afterItem.name), new
                  NamedValueRef("@_" + offset));
            subCmds.add(subCmd);
            this.params.add(new OrderItem("_" + offset, RelativeOrderClause.unquote(afterItem.value), afterItem.type));
         }
      }
      TableSource multiDotName = null;
      // When qualified, an empty schema, table or column name is passed as null; otherwise only
      // columnName names the target.
      if (this.qualified) {
         String column = StringUtil.isEmpty(this.columnName) ? null : this.columnName;
         multiDotName = TableSource.builderOf(StringUtil.isEmpty(this.schemaName) ? null : this.schemaName, StringUtil.isEmpty(this.tableName) ? null : this.tableName, column).build();
      } else
         multiDotName = TableSource.builder(this.columnName).build();
      // The condition is built after the set entries, so its parameters come after theirs in
      // params.
      result = new UpdateStatement(null);

      ((ResultNode)result).setRoot(multiDotName);
      ((ResultNode)result).attachFallback(this.buildCondition());
      ((ResultNode)result).attachEntries(subCmds);
      return (ResultNode)result;
   }

   private ResultNode buildAfter() {
      CloneableList<NamedTypeBase> prefixedList= new
      CloneableList<NamedTypeBase>();
      for (OrderItem item: this.afterKeys) {
         int offset = this.params.size();
         NamedColumn subCmd = new NamedColumn(RelativeOrderClause.unquote(item.name), new
               NamedValueRef("@_" + offset));
         prefixedList.add(subCmd);
         this.params.add(new OrderItem("_" + offset, RelativeOrderClause.unquote(item.value), item.type));
      }
      TableSource multiDotName = null;
      if (this.qualified) {
         String column= StringUtil.isEmpty(this.columnName) ? null : this.columnName;
         multiDotName = TableSource.builderOf(StringUtil.isEmpty(this.schemaName) ? null
               : this.schemaName, StringUtil.isEmpty(this.tableName) ? null : this.tableName, column).build();
      } else
         multiDotName = TableSource.builder(this.columnName).build();
      ResultNode result;
      // useAfter selects an UpsertStatement; otherwise a plain InsertStatement is built.
      if (this.useAfter)
         result = new UpsertStatement(null);
      else
         result = new InsertStatement(null);
      result.setRoot(multiDotName);
      result.attachEntries(prefixedList);
      return result;
   }

   protected static String unquote(String str) {
      // Strips one pair of surrounding double quotes only when the string is longer than 2, so
      // "\"col\"" becomes col and "\"\"" stays as it is.
      if (str.length() > 2 && str.startsWith("\"") && str.endsWith("\""))
         str= str.substring(1, str.length() - 1);
      return str;
   }

   private ResultNode buildBefore() {
      DeleteStatement result= new DeleteStatement(null);
      TableSource multiDotName= null;
      if (this.qualified) {
         String column= StringUtil.isEmpty(this.columnName) ? null : this.columnName;
         multiDotName= TableSource.builderOf(StringUtil.isEmpty(this.schemaName) ? null : this.schemaName, StringUtil.isEmpty(this.tableName) ? null
               : this.tableName, column).build();
      } else
         multiDotName= TableSource.builder(this.columnName).build();
      ((ResultNode)result).setRoot(multiDotName);
      ((ResultNode)result).attachFallback(this.buildCondition());
      return (ResultNode)result;
   }

   private AbstractUpdateCommand buildCondition() {
      AbstractUpdateCommand combined= null;
      for (OrderItem item: this.beforeKeys) {
         int offset= this.params.size();
         if (combined == null)
            combined= new ComparisonCondition(new NamedColumn(RelativeOrderClause.unquote(item.name)), CompareOp.EQUAL, new
                  NamedValueRef("@_" + offset));
         else {
            AbstractUpdateCommand subCmd= new ComparisonCondition(new NamedColumn(RelativeOrderClause.unquote(item.name)), CompareOp.EQUAL, new
                  NamedValueRef("@_" + offset));
            combined= new AndCondition(combined, LogicalOp.And, subCmd);
         }
         this.params.add(new OrderItem("_" + offset, RelativeOrderClause.unquote(item.value), item.type));
      }
      return combined;
   }
}
