/*
 * Table filter that shows and allows every table, and rebuilds each TableSource from its schema,
 * table, name and alias. The value is carried over only when the type is TVF.
 */
package SelveVik;

final class TableTypeAdapter implements TableSourceFilter
{
    @Override
    public boolean isVisible(TableSource table, TableSourceType type)
    {
        return true;
    }

    @Override
    public TableSource transform(TableSource table, TableSourceType type)
    {
        if (TableSourceType.TVF == type)
        {
            return TableSource.builderOf(table.getSchema(), table.getTable(), table.getName())
                    .setValue(table.getValue())
                    .setAlias(table.getAlias())
                    .build();
        }

        // For every other type the rebuilt source gets no value, even when the input had one.
        return TableSource.builderOf(table.getSchema(), table.getTable(), table.getName())
                .setAlias(table.getAlias())
                .build();
    }

    @Override
    public boolean isAllowed(TableSource table, TableSourceType type)
    {
        return true;
    }
}
