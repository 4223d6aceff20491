package SelveVik;

/**
 * Lets every table through unchanged except for which name parts it keeps.
 */
final class TableTypeAdapter implements RowFilter2
{
    @Override
    public boolean isVisible(DomainName table, NodeKind type)
    {
        return true;
    }

    @Override
    public DomainName transform(DomainName table, NodeKind type)
    {
        // Table-valued function references keep their value, which holds the call arguments; other
        // tables drop it.
        if (NodeKind.TVF == type)
        {
            return DomainName.builderOf(table.getSchema(), table.getTable(), table.getName())
                    .setValue(table.getValue())
                    .setAlias(table.getAlias())
                    .build();
        }

        // Only schema, table, name and alias are kept; any other property of the name is dropped.
        return DomainName.builderOf(table.getSchema(), table.getTable(), table.getName())
                .setAlias(table.getAlias())
                .build();
    }

    @Override
    public boolean isAllowed(DomainName table, NodeKind type)
    {
        return true;
    }
}
