/*
 * Filters parsed table sources. Each source is rebuilt from its schema, table, name and alias, and
 * keeps its value only when the root type is TVF. Sources whose root type is JoinPart are
 * rejected, and every source counts as visible.
 */
package SelveVik;

final class DomainNameTransformer implements TableSourceFilter
{
    @Override
    public TableSource transform(TableSource parsed, TableSourceType rootType)
    {
        // Only TVF sources carry the parsed value over; for every other root type the copy is
        // built without it.
        if (TableSourceType.TVF == rootType)
        {
            return TableSource
                .builderOf(parsed.getSchema(), parsed.getTable(), parsed.getName())
                .setValue(parsed.getValue())
                .setAlias(parsed.getAlias())
                .build();
        }
        else
        {
            return TableSource
                .builderOf(parsed.getSchema(), parsed.getTable(), parsed.getName())
                .setAlias(parsed.getAlias())
                .build();
        }
    }

    @Override
    public boolean isAllowed(TableSource parsed, TableSourceType rootType)
    {
        return (rootType != TableSourceType.JoinPart);
    }

    @Override
    public boolean isVisible(TableSource parsed, TableSourceType rootType)
    {
        return true;
    }
}
