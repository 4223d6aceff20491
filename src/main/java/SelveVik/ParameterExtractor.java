package SelveVik;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Ersetzt konstante Spaltenwerte einer Abfrage durch benannte Parameter
 * ("@param0", "@param1", ...) und trägt die zugehörigen SqlParameter-Objekte
 * in die übergebene Parameterliste ein.
 */
public class ParameterExtractor extends StatementRewriter {

    private DatabaseMetaDataImpl catalog; //zur Ermittlung des JDBC-Typs einer Spalte

    /**
     * Receives one SqlParameter per replaced constant; rewriteExpression calls add on it without a
     * null check, although the constructor accepts null.
     */
    private SqlParameterList params; //Liste von SqlParameter-Objekten

    /**
     * Starts with the names already in params so that a new name never repeats an existing
     * parameter name.
     */
    private List<String> paramNames; //Liste aller bereits vergebenen Parameternamen

    public ParameterExtractor(DatabaseMetaDataImpl catalog, SqlParameterList params) {
        this.catalog = catalog;
        this.params = params;

        this.paramNames = new ArrayList<>();
        // With null params the name list simply starts empty.
        if (this.params != null) {
            for (int i = 0; i < params.size(); i++) {
                //die Liste der Parameternamen auffüllen
                paramNames.add(params.get(i).getName());
            }
        }
    }

    /**
     * Entfernt das Tabellensuffix aus dem Namen des Knotens und legt den Knoten
     * bei Bedarf mit dem bereinigten Namen neu an.
     */
    @Override
    protected TableSource rewriteSelect(TableSource node) throws Exception {
        String nameActual = node.getName();  //'Table' kann ein Suffix enthalten
        if (StringUtil.isEmpty(nameActual)) {
            return super.rewriteSelect(node);
        }
        //Das Suffix löschen und Objekt neu anlegen:
        String nameNoSuffix = SchemaTypeUtils.stripTableSuffix(nameActual);
        // The node is rebuilt only when stripping the suffix changed the name, ignoring case;
        // otherwise the default rewrite runs.
        if (!StringUtil.equalsIgnoreCase(nameActual, nameNoSuffix)) {
            String alias = node.getAlias();
            // An alias equal to the old suffixed name would point at a name that no longer exists,
            // so it follows the new name.
            if (StringUtil.equalsIgnoreCase(nameActual, alias)) {
                alias = nameNoSuffix;
            }
            return TableSource.builderOf(
                    node.getSchema(), node.getTable(), nameNoSuffix).
                    setAlias(alias).
                    setFilter(node.getFilter()).
                    setParent(node.getParent()).
                    setNestedQuery(node.getNestedQuery()).
                    setValue(node.getValue()).
                    build();
        }
        return super.rewriteSelect(node);
    }

    /**
     * Ersetzt in der Spaltenliste einen konstanten Spaltenwert (außer NULL) durch
     * einen neuen Parameter und gibt die geänderte Spalte zurück.
     */
    @Override
    protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
        ColumnList columns = null;
        // Only non-simple NamedColumn entries in the COLUMNS clause are replaced; every other
        // expression goes to the default rewrite.
        if (clauseType == ClauseType.COLUMNS && (expr instanceof NamedColumn) && !expr.isSimple()) {
            TypedValue valueDir = expr.getDataType();  //ValueObjekt, das den Wert der Spalte enthält
            ValueType valueType = valueDir.getValueType();

            if (valueType == ValueType.NULL) {
                return expr;  //keine Umwandlung in Parm
            } else {  // Erstelle parameter:
                // Scans from 0 each time. For example, with "param0" and "param1" taken, the
                // result is "param2".
                String paramName = uniqueName("param", paramNames, 0);

                NamedColumn column;
                if (expr.isRequired()) {
                    column = new NamedColumn(expr.getSourceNode(), expr.getLocalName(), expr.getNamespace(),
                            new NamedValueRef("@" + paramName));
                } else {
                    column = new NamedColumn(expr.getSourceNode(), expr.getLocalName(),
                            new NamedValueRef("@" + paramName));
                }

                // The name is recorded before the parameter is built, so the next call in this
                // instance skips it.
                paramNames.add(paramName);
                SqlParameter p;
                if (valueType == ValueType.BOOLEAN) {
                    p = new SqlParameter(paramName, Types.BOOLEAN, valueDir.asBoolean(false));

                } else if (valueType == ValueType.NUMBER) {
                    // Every NUMBER constant is bound as DOUBLE, whether it is an integer or a
                    // fraction.
                    p = new SqlParameter(paramName, Types.DOUBLE, valueDir.asDouble(0));

                } else if (valueType == ValueType.STRING) {
                    //JDBC-Typ der Spalte aus dem Katalog ermitteln, sonst VARCHAR
                    int jdbcType = Types.VARCHAR;

                    // columns is a local that is always null here, so the catalog is queried once
                    // per string constant.
                    if (columns == null) {
                        String tableName = SchemaTypeUtils.stripTableSuffix(currentElement.getTableName());
                        columns = new ColumnList(catalog.getColumns(null, null, tableName));
                    }
                    String newName = expr.getLocalName();
                    if (columns.containsColumn(newName)) {
                        // The catalog value stored under the column name is used as the JDBC type
                        // code.
                        jdbcType = columns.getPrecisionByKey(newName);
                    }
                    // DATE and TIMESTAMP columns receive a node value, with the current time as
                    // the fallback; all other types receive the string.
                    if (jdbcType != Types.DATE && jdbcType != Types.TIMESTAMP) {
                        p = new SqlParameter(paramName, jdbcType, valueDir.asString(""));
                    } else {
                        p = new SqlParameter(paramName, jdbcType,
                                valueDir.asNode(DateTime.now()));
                    }
                } else {
                    // Any other value type is passed as the raw value, without an explicit JDBC
                    // type.
                    p = new SqlParameter(paramName, valueDir.getValue());
                }
                //in die Parameterliste eintragen
                params.add(p);
                return column;
            }
        }
        //sonstige Ausdrücke passieren lassen
        return super.rewriteExpression(expr);
    }

    /**
     * Gibt einen eindeutigen Namen in der Liste der Parmnamen zurück, indem eine
     * anwachsende Ganzzahl als letzter Wert angehängt wird.
     */
    private static String uniqueName(String prefix, List<String> names, int suffix) {
        // Counts up from suffix until prefix+suffix is not yet in names.
        while (names.contains(prefix + suffix)) {
            ++suffix;
        }
        return prefix + suffix;
    }

}
