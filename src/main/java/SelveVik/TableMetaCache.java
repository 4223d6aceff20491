package SelveVik;

import java.util.Hashtable;

// Clase para almacenar en caché la metadata de tablas
public class TableMetaCache {

    // Mapa para almacenar la información de las columnas
    private Hashtable<String, ColumnDescriptor> metaCache = new Hashtable<>();

    // Fuente de metadata
    private ProviderConnection metaSource;

    // Logger para registrar mensajes
    private PacketVisitor logger;

    // Constructor de la clase
    public TableMetaCache(ProviderConnection source, PacketVisitor logger) {
        this.metaSource = source; // Asignar la fuente de la metadata
        this.logger = logger; // Asignar el logger
    }

    // Método para construir la clave de caché de una columna
    private String buildKey(SelectItem col) {
        TableSource tableInfo = col.getRecord();
        StringBuilder keyBuilder = new StringBuilder(tableInfo.getName())
                .append(".")
                .append(col.getText());

        String schemaName = tableInfo.getTable();
        if (StringUtils.isEmpty(schemaName))
            return keyBuilder.toString().toLowerCase();

        keyBuilder.append("@").append(schemaName);
        String databaseName = tableInfo.getSchema();
        if (StringUtils.isEmpty(databaseName))
            return keyBuilder.toString().toLowerCase();

        keyBuilder.append("@").append(databaseName);

        return keyBuilder.toString().toLowerCase();
    }

    // Método para construir la clave de caché para una entrada de columna
    private String buildEntryKey(ColumnDescriptor columnInfo, String tableName, String schemaName) {
        StringBuilder keyBuilder = new StringBuilder(columnInfo.getTable())
                .append(".")
                .append(columnInfo.getColumnName());

        if (StringUtils.isEmpty(schemaName)) {
            return keyBuilder.toString().toLowerCase();
        }

        keyBuilder.append("@").append(columnInfo.getSchema());
        if (StringUtils.isEmpty(tableName)) {
            return keyBuilder.toString().toLowerCase();
        }

        keyBuilder.append("@").append(columnInfo.getCatalog());

        return keyBuilder.toString().toLowerCase();
    }

    // Método para obtener la información de una tabla y columna
    public ColumnDescriptor getMetaData(SelectItem entry) throws Exception {
        TableSource tableDetails = entry.getRecord();
        if (null == tableDetails) {
            return null;
        }

        String cacheKey = buildKey(entry);
        ColumnDescriptor columnInfo = null;

        // Verificar si la clave está en la caché
        if (metaCache.containsKey(cacheKey)) {
            columnInfo = metaCache.get(cacheKey);
        } else {
            // Si no está, obtenerla de la fuente de metadata
            logger.visitTextNode("Querying meta-data of table '" + tableDetails.getName() + "'", OutputCategory.INFO);
            ProviderConnection reader = metaSource;
            // Every column of the table is cached, so later lookups of sibling columns skip the
            // provider.
            ColumnDescriptor[] columns = reader.getColumns(tableDetails.getSchema(), tableDetails.getTable(), tableDetails.getName(), null);
            int matchCount = 0;
            for (ColumnDescriptor column : columns) {
                String key = buildEntryKey(column, tableDetails.getSchema(), tableDetails.getTable());
                metaCache.put(key, column);
                if (StringUtils.equalsIgnoreCase(key, cacheKey)) {
                    // A second column with the same key makes the lookup ambiguous, and null is
                    // returned. Columns already cached stay cached.
                    if (matchCount != 0) {
                        return null;
                    }
                    columnInfo = column;
                    matchCount = 1;
                }
            }
        }
        return columnInfo;
    }
}
