/*
 * Builds query objects over a six-column table of catalog, schema, name, type, subtype and status.
 * The constructor defines the columns and prepares three template statements. queryTables binds
 * six named parameters to the shared parameterized statement. queryTablesByTypeArray builds a
 * fresh statement whose where clause embeds the values as literals. queryTablesByName builds a
 * select over the Status column whose name parts match either the given value or null, with the
 * values passed as parameters.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class SystemTablesQuery extends AbstractQueryProvider {
    private final SelectQuery statusQuery;
    private final InsertStatement parameterizedQuery;
    private final DeleteStatement allTablesQuery;

    public SystemTablesQuery( TableSource domain ) {
        // The count of 6 matches the six column definitions added below.
        this.init( domain, 6 );
        this.columnList.add( this.newColumnDef( "Catalog", "VARCHAR", "512" ) );
        this.columnList.add( this.newColumnDef( "Schema", "VARCHAR", "512" ) );
        this.columnList.add( this.newColumnDef( "Name", "VARCHAR", "512" ) );
        this.columnList.add( this.newColumnDef( "Type", "VARCHAR", "50" ) );
        this.columnList.add( this.newColumnDef( "SubType", "VARCHAR", "50" ) );
        this.columnList.add( this.newColumnDef( "Status", "VARCHAR", "5" ) );
        // Template select over only the Status column; queryTablesByName reuses its root and
        // entries.
        this.statusQuery = this.buildSelect( new String[]{"Status"}, null, null, null );
        // The placeholders are named with "@", while queryTables binds them by the bare names p0
        // to p5.
        this.parameterizedQuery = this.buildInsert( new String[]{"Catalog", "Schema", "Name", "Type", "SubType", "Status"}, new Object[]{new NamedValueRef( "@p0" ), new NamedValueRef( "@p1" ), new NamedValueRef( "@p2" ), new NamedValueRef( "@p3" ), new NamedValueRef( "@p4" ), new NamedValueRef( "@p5" ), new NamedValueRef( "@p6" )} );
        this.allTablesQuery = this.buildWhere( (String[])null, (Object[])null );
    }

    public PreparedQuery queryTables( String catalog, String schema, String name, String type, String subType, String status ) {
        SqlParameterList parameters = new SqlParameterList( 6 );
        parameters.add( new SqlParameter( "p0", catalog ) );
        parameters.add( new SqlParameter( "p1", schema ) );
        parameters.add( new SqlParameter( "p2", name ) );
        parameters.add( new SqlParameter( "p3", type ) );
        parameters.add( new SqlParameter( "p4", subType ) );
        parameters.add( new SqlParameter( "p5", status ) );
        // Each call wraps the same statement built in the constructor; only the bound values
        // differ.
        return new PreparedQuery( new SqlStatement( this.parameterizedQuery ), parameters );
    }

    /**
     * A null list becomes a null array, which adds no SubType condition.
     */
    public PreparedQuery queryTablesByTypeList( String catalog, String schema, String name, String type, List<String> subTypes ) {
        String[] subTypeArray = null;
        if( subTypes != null ) {
            subTypeArray = subTypes.toArray( new String[subTypes.size()] );
        }

        return this.queryTablesByTypeArray( catalog, schema, name, type, subTypeArray );
    }

    public PreparedQuery queryTablesByTypeArray( String catalog, String schema, String name, String type, String[] subTypes ) {
        DeleteStatement statement = new DeleteStatement( null );
        // A new statement per call borrows its fallback from the template built in the
        // constructor.
        statement.attachFallback( this.allTablesQuery.getFallback() );
        ArrayList conditions = new ArrayList();
        conditions.add( new ComparisonCondition( new NamedColumn( "Type" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, type ) ) );
        AbstractNode[] values;
        int i;
        // No array means no SubType filter, one value gives an equality test, and several give an
        // IN list; {"A","B"} yields SubType IN ('A','B').
        if( subTypes != null ) {
            if( subTypes.length == 1 ) {
                conditions.add( new ComparisonCondition( new NamedColumn( "SubType" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, subTypes[0] ) ) );
            } else {
                values = new AbstractNode[subTypes.length];

                for( i = 0; i < subTypes.length; ++i ) {
                    values[i] = new NamedValueRef( ValueType.STRING, subTypes[i] );
                }

                conditions.add( new ComparisonCondition( new NamedColumn( "SubType" ), CompareOp.IN, new NodeSequence( values ) ) );
            }
        }

        // A null catalog is not skipped but matched with IS NULL, so it selects only rows without
        // a catalog; Schema and Name below follow the same rule.
        if( catalog != null ) {
            conditions.add( new ComparisonCondition( new NamedColumn( "Catalog" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, catalog ) ) );
        } else {
            conditions.add( new ComparisonCondition( new NamedColumn( "Catalog" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) );
        }

        if( schema != null ) {
            conditions.add( new ComparisonCondition( new NamedColumn( "Schema" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, schema ) ) );
        } else {
            conditions.add( new ComparisonCondition( new NamedColumn( "Schema" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) );
        }

        if( name != null ) {
            conditions.add( new ComparisonCondition( new NamedColumn( "Name" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, name ) ) );
        } else {
            conditions.add( new ComparisonCondition( new NamedColumn( "Name" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) );
        }

        // At least four conditions (Type, Catalog, Schema, Name) are always present, so the where
        // clause is always set and joined with And.
        if( conditions.size() > 0 ) {
            statement.setWhereCondition( SqlTypes.combineChain( conditions, LogicalOp.And ) );
        }

        // All values are embedded as literals, so the parameter list is empty.
        return new PreparedQuery( new SqlStatement( statement ), new SqlParameterList() );
    }

    public PreparedQuery queryTablesByName( String catalog, String schema, String name, String type, String subType ) {
        SelectQuery query = new SelectQuery( null );
        // Shares the template's root but takes freshly created entries.
        query.setRoot( this.statusQuery.getRoot() );
        query.attachEntries( this.statusQuery.createEntries() );
        SqlParameterList parameters = new SqlParameterList();
        ArrayList conditions = new ArrayList();
        if( catalog == null ) {
            conditions.add( new ComparisonCondition( new NamedColumn( "Catalog" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) );
        } else {
            // A given catalog matches rows with that catalog or with none; the value is bound
            // through the parameter named Catalog.
            conditions.add( new AndCondition( new ComparisonCondition( new NamedColumn( "Catalog" ), CompareOp.EQUAL, new NamedValueRef( "@Catalog" ) ), LogicalOp.Or, new ComparisonCondition( new NamedColumn( "Catalog" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) ) );
            parameters.add( new SqlParameter( "Catalog", catalog ) );
        }

        if( schema == null ) {
            conditions.add( new ComparisonCondition( new NamedColumn( "Schema" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) );
        } else {
            conditions.add( new AndCondition( new ComparisonCondition( new NamedColumn( "Schema" ), CompareOp.EQUAL, new NamedValueRef( "@Schema" ) ), LogicalOp.Or, new ComparisonCondition( new NamedColumn( "Schema" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) ) );
            parameters.add( new SqlParameter( "Schema", schema ) );
        }

        if( name == null ) {
            conditions.add( new ComparisonCondition( new NamedColumn( "Name" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) );
        } else {
            conditions.add( new AndCondition( new ComparisonCondition( new NamedColumn( "Name" ), CompareOp.EQUAL, new NamedValueRef( "@Name" ) ), LogicalOp.Or, new ComparisonCondition( new NamedColumn( "Name" ), CompareOp.IS, new NamedValueRef( TypedValue.nullValue() ) ) ) );
            parameters.add( new SqlParameter( "Name", name ) );
        }

        // Type and SubType must match exactly and are embedded as literals rather than parameters.
        conditions.add( new ComparisonCondition( new NamedColumn( "Type" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, type ) ) );
        conditions.add( new ComparisonCondition( new NamedColumn( "SubType" ), CompareOp.EQUAL, new NamedValueRef( ValueType.STRING, subType ) ) );
        // The combined condition is attached as the fallback, not through setWhereCondition.
        query.attachFallback( SqlTypes.combineChain( conditions, LogicalOp.And ) );
        return new PreparedQuery( new SqlStatement( query ), this.collectFilter( query, parameters ) );
    }
}
