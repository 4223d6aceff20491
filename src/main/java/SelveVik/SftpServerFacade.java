/*
 * Wraps an SftpServer created with this object as its callback, gives it default settings, and
 * exposes its config lookup, rethrowing ProviderException as ErrorCodeException. As a
 * CatalogVisitor it forwards each callback, arguments unchanged, to an optional MetadataCallback,
 * mostly under a different method name. With no listener set, every callback is dropped.
 */
package SelveVik;

public class SftpServerFacade implements CatalogVisitor {
   private SftpServer session = null;
   private MetadataCallback listener = null;

   public SftpServerFacade() {
      this((MetadataCallback)null);
   }

   public SftpServerFacade(MetadataCallback listener) {
      this(listener, (Object)null);
   }

   public SftpServerFacade(MetadataCallback listener, Object owner) {
      this.listener = listener;

      try {
         // With no owner given, the facade itself is the owner.
         this.session = new SftpServer(this, owner == null ? this : owner);
         // Defaults are set while initializing is true: not listening, password and public-key
         // authentication, a timeout of 60, port 22, no compression or zlib, and the listed
         // ciphers. A ProviderException from any setter is swallowed, and the flag is cleared
         // either way.
         this.session.initializing = true;
         this.session.setListening(false);
         this.session.setAuthMethods("password,publickey");
         this.session.setTimeout(60);
         this.session.setLocalHost("");
         this.session.setLocalPort(22);
         this.session.setRootDirectory("");
         this.session.setCompressionAlgorithmsFromString("none,zlib");
         this.session.setEncryptionAlgorithmsFromString("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
      } catch (ProviderException e) {
      }

      this.session.initializing = false;
   }

   public String getConfigValueByName(String name) {
      try {
         return this.session.getConfigValueByName(name);
      } catch (ProviderException e) {
         throw new ErrorCodeException(e);
      }
   }

   @Override
   public void addIndexColumns(String tableName, int type, String indexName, int[] ordinals, String[] columnNames, String[] sortOrders, String[] filters) {
      // The same arrays reach the listener, so anything it stores in them, such as the int[]
      // result of later callbacks, is visible to the caller.
      if (this.listener != null) {
         this.listener.onTableInfo(tableName, type, indexName, ordinals, columnNames, sortOrders, filters);
      }

   }

   @Override
   public void addIndexFlags(String tableName, int index, boolean[] flags) {
      if (this.listener != null) {
         this.listener.onFlags(tableName, index, flags);
      }

   }

   @Override
   public void addTableRow(String catalog, String schema, String name, int dataType, long size, String typeName, String defaultValue, int nullable, long precision, long scale, long radix, int ordinal, int flags, String remarks, boolean autoIncrement, int[] result) {
      if (this.listener != null) {
         this.listener.onColumnDetails(catalog, schema, name, dataType, size, typeName, defaultValue, nullable, precision, scale, radix, ordinal, flags, remarks, autoIncrement, result);
      }

   }

   @Override
   public void addPrivilege(String catalog, String schema, String name, boolean flag, int[] result) {
      // A privilege entry is reported as onIndexes; visitor and listener names differ throughout,
      // so keep each pairing as it is when editing.
      if (this.listener != null) {
         this.listener.onIndexes(catalog, schema, name, flag, result);
      }

   }

   @Override
   public void addKeyEntry(String catalog, String schema, String name, boolean flag, int[] result) {
      if (this.listener != null) {
         this.listener.onUniqueIndexes(catalog, schema, name, flag, result);
      }

   }

   @Override
   public void addTableType(String name, int type, String value) {
      if (this.listener != null) {
         this.listener.onRowCount(name, type, value);
      }

   }

   @Override
   public void addRemark(String name, int type, String value) {
      if (this.listener != null) {
         this.listener.onKeyInfo(name, type, value);
      }

   }

   @Override
   public void addGrant(String catalog, String schema, String name, String value, int[] result) {
      if (this.listener != null) {
         this.listener.onPrivileges(catalog, schema, name, value, result);
      }

   }

   @Override
   public void addFunctionDetails(String catalog, String schema, String name, int dataType, int kind, int ordinal, long size, String typeName, String defaultValue, int nullable, long precision, long scale, long radix, int position, int flags, String remarks, String[] options, boolean autoIncrement, int[] result) {
      // addFunctionDetails reaches onRoutineDetails, while addProcedureEntry below reaches
      // onFunctionDetails.
      if (this.listener != null) {
         this.listener.onRoutineDetails(catalog, schema, name, dataType, kind, ordinal, size, typeName, defaultValue, nullable, precision, scale, radix, position, flags, remarks, options, autoIncrement, result);
      }

   }

   @Override
   public void addSequence(String catalog, String schema, String name, long value, int kind, int[] result) {
      if (this.listener != null) {
         this.listener.onSizes(catalog, schema, name, value, kind, result);
      }

   }

   @Override
   public void addIndexEntry(String catalog, String schema, String name, boolean flag, int[] result) {
      if (this.listener != null) {
         this.listener.onTriggers(catalog, schema, name, flag, result);
      }

   }

   @Override
   public void addSynonym(String catalog, String schema, String name, String target, int type, boolean flag, int[] result) {
      if (this.listener != null) {
         this.listener.onConstraints(catalog, schema, name, target, type, flag, result);
      }

   }

   @Override
   public void addCounter(String catalog, String schema, String name, long value, boolean flag, int[] result) {
      if (this.listener != null) {
         this.listener.onStatistics(catalog, schema, name, value, flag, result);
      }

   }

   @Override
   public void addColumnDetails(String catalog, String schema, String name, int count, int[] dataTypes, long[] sizes, String[] typeNames, String[] defaultValues, int[] nullables, long[] precisions, long[] scales, long[] radixes, int[] positions, int[] flags, String[] remarks, int[] result) {
      if (this.listener != null) {
         this.listener.onProcedureDetails(catalog, schema, name, count, dataTypes, sizes, typeNames, defaultValues, nullables, precisions, scales, radixes, positions, flags, remarks, result);
      }

   }

   @Override
   public void addTypeName(String name, int type, String typeName, String value) {
      if (this.listener != null) {
         this.listener.onAlias(name, type, typeName, value);
      }

   }

   @Override
   public void addColumnEntry(String catalog, String schema, String name, int count, String[] values, int[] result) {
      if (this.listener != null) {
         this.listener.onParameterInfo(catalog, schema, name, count, values, result);
      }

   }

   @Override
   public void addTableDetails(String catalog, String schema, String name, int dataType, long size, String typeName, String defaultValue, int nullable, long precision, long scale, long radix, int ordinal, int flags, String remarks, boolean autoIncrement, int[] result) {
      // Takes the same parameters as addTableRow but goes to onProcedureParams instead of
      // onColumnDetails.
      if (this.listener != null) {
         this.listener.onProcedureParams(catalog, schema, name, dataType, size, typeName, defaultValue, nullable, precision, scale, radix, ordinal, flags, remarks, autoIncrement, result);
      }

   }

   @Override
   public void addSchemaName(String catalog, String schema) {
      if (this.listener != null) {
         this.listener.onNamePair(catalog, schema);
      }

   }

   @Override
   public void addProcedureEntry(String catalog, String schema, String name, String type, String remarks, boolean[] flags, boolean[] options, String[] names, String[] values, String extra) {
      // The extra string is forwarded last, after the name and value arrays, in the same order it
      // arrives.
      if (this.listener != null) {
         this.listener.onFunctionDetails(catalog, schema, name, type, remarks, flags, options, names, values, extra);
      }

   }
}
