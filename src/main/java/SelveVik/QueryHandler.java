/*
 * Runs a query for a script context and streams its result rows back into the session. visit takes
 * the query from the root's "query" value; if there is none, it uses the context's query,
 * parameters and queryid attributes and copies the root's values into the handle's properties. It
 * prepares the statement on the data-access connection, or on the one that reconnect returns,
 * fetches rows and passes the cursor to writeRows. writeRows defines schema names for each column
 * unless the call is paginated, then sends each row to the session root as a Vector of strings.
 * The cursor is closed and the statement reset in all cases, and errors from close and reset are
 * discarded.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.sql.Types;

final class QueryHandler implements RowCursorListener, Resolvable {
   private DatabaseValueConverter valueConverter;
   private boolean paginated = false;
   private String nextRowsToken;

   @Override
   public String getName() {
      return "";
   }

   @Override
   public void visit(ScriptContext context) throws CodedException2 {
      ResultRow root = context.getRoot();
      SqlStatement query = parseQuery(context, root.getValue("query"));
      String nextRows = context.lookupName("rows@next");
      // A cache connection supplies its own value converter; otherwise a copy of the shared
      // instance is used.
      if (context.getAttribute("connection") instanceof CacheConnectionBase) {
         this.valueConverter = ((CacheConnectionBase)context.getAttribute("connection")).getValueConverter();
      } else {
         this.valueConverter = DatabaseValueConverter.instance.copy();
      }

      SqlParameterList parameters = new SqlParameterList();
      NamedHandle queryContext;
      if (query == null) {
         query = (SqlStatement)context.getAttribute("query");
         parameters = (SqlParameterList)context.getAttribute("parameters");
         String queryId = (String)context.getAttribute("queryid");
         queryContext = new NamedHandle(query, query.getTree() == null ? 4 : 1, queryId);
         Hashtable properties = new Hashtable();
         queryContext.setProperties(properties);

         for (String name : root.getNames()) {
            int count = root.getValueCount(name);
            Object value;
            // A name with several values is stored as a String[] of all of them; a single value is
            // stored as is.
            if (count > 1) {
               String[] values = new String[count];

               for(int i = 0; i < count; ++i) {
                  values[i] = root.getValue(name, i);
               }

               value = values;
            } else {
               value = root.getValue(name);
            }

            properties.put(name, value);
         }

         // A non-empty rows@next name marks the call as paginated, which makes writeRows skip the
         // schema rows.
         if (nextRows != null && nextRows.length() > 0) {
            properties.put("rows@next", new NamedToken(nextRows));
            this.paginated = true;
         }
      } else {
         queryContext = new NamedHandle(query, query.getTree() == null ? 4 : 1);
      }

      if (query == null) {
         return;
      }

      ProviderConnection dataAccess = (ProviderConnection)context.getAttribute("dataaccess");
      StatementHandle statement = null;
      ResultRowCursor cursor = null;

      try {
         ProviderConnection reconnected;
         // When reconnect returns a connection, both prepare and fetch use it instead of the
         // original.
         if ((reconnected = dataAccess.reconnect()) != null) {
            statement = reconnected.prepareStatement(queryContext);
            cursor = reconnected.fetchRows(statement, parameters, 0);
         } else {
            statement = dataAccess.prepareStatement(queryContext);
            cursor = dataAccess.fetchRows(statement, parameters, 0);
         }

         cursor.setListener(this);
         this.writeRows(context, cursor);
      } catch (Exception e) {
         // Any failure is rethrown wrapped in the CORE category; the finally block still runs.
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Exception ignored) {
            }
         }

         if (statement != null) {
            try {
               statement.reset();
            } catch (Exception ignored) {
            }
         }

      }

   }

   public void writeRows(ScriptContext context, ResultRowCursor cursor) throws Exception {
      HashMap columnIndexes = new HashMap();
      ColumnDescriptor[] columns = cursor.getColumns();
      if (columns == null) {
         return;
      } else {
         for(int i = 0; i < columns.length; ++i) {
            ColumnDescriptor column = columns[i];
            // Keys are lower-cased column names, falling back to the base column name. A later
            // column with the same key overwrites the earlier index.
            String key = (column.getColumnName() != null ? column.getColumnName() : column.getBaseColumnName()).toLowerCase();
            columnIndexes.put(key, i);
         }

         // An extra slot after the last column holds the rows@next token. With 3 columns the token
         // sits at index 3 and each row Vector has 4 slots.
         columnIndexes.put("rows@next", columns.length);
         if (!this.paginated) {
            for(int i = 0; i < columns.length; ++i) {
               ColumnDescriptor column = columns[i];
               // Each column defines one schema row of names, and context.reset() closes it before
               // the next column.
               context.defineName("Ordinal", i + "");
               context.defineName("@isschema", "true");
               context.defineName("IsKey", column.isKey() ? "true" : "false");
               context.defineName("NumericScale", column.getScale() + "");
               context.defineName("NumericPrecision", column.getPrecision() + "");
               context.defineName("ColumnSize", column.getColumnSize() + "");
               context.defineName("DataTypeName", SchemaTypeUtils.typeName(column.getDataType()));
               context.defineName("Description", column.getDescription());
               context.defineName("IsAutoIncrement", column.isAutoIncrement() ? "true" : "false");
               context.defineName("BaseCatalogName", column.getBaseCatalogName());
               context.defineName("BaseSchemaName", column.getBaseSchemaName());
               context.defineName("BaseTableName", column.getBaseTableName());
               context.defineName("TableName", column.getTableName());
               context.defineName("BaseColumnName", column.getBaseColumnName());
               context.defineName("ColumnName", column.getColumnName());
               context.reset();
            }
         }

         Context session = ((ScriptCallContext)context).getSession();
         boolean tokenWritten = false;
         Vector row = null;

         while(cursor.isAfterLast()) {
            row = new Vector(columnIndexes.size());
            row.setSize(columnIndexes.size());

            for(int i = 0; i < columns.length; ++i) {
               Object value = cursor.getValueAt(i, Types.VARCHAR);
               // Non-string values are turned into text by the value converter, so each column
               // slot holds a string or whatever toText returns.
               if (!(value instanceof String)) {
                  String text = this.valueConverter.toText(value);
                  row.set(i, text);
               } else {
                  row.set(i, value);
               }
            }

            // The token is placed only in the first row written.
            if (!tokenWritten && this.nextRowsToken != null) {
               row.set((Integer)columnIndexes.get("rows@next"), this.nextRowsToken);
               tokenWritten = true;
            }

            ItemAttributes attributes = new ItemAttributes(false, columnIndexes, row, (Vector)null);
            session.invokeRoot(new Attribute((String)null, attributes));
         }

         if (!tokenWritten && this.nextRowsToken != null && row != null) {
            row.set((Integer)columnIndexes.get("rows@next"), this.nextRowsToken);
         }

      }
   }

   /**
    * Returns null for empty text. A parse error that leaves no tree is raised as a CORE error;
    * otherwise parameters are bound with the ISO format, and binding failures are wrapped as CORE.
    */
   private static SqlStatement parseQuery(ScriptContext context, String text) throws CodedException2 {
      if (StringUtil.isEmpty(text)) {
         return null;
      } else {
         SqlStatement query = SqlStatement.parse(text);
         if (null == query.getTree() && query.getError() != null) {
            throw ErrorBuilder.create(ErrorCategory.CORE, StringUtil.getMessage(query.getError()));
         } else {
            try {
               ParameterBinder.bind(query, (SqlParameterList)context.getAttribute("parameters"), TypedValue.ISO_FORMAT);
               return query;
            } catch (Exception e) {
               throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
            }
         }
      }
   }

   @Override
   public void accept(Object value) throws Exception {
   }
}
