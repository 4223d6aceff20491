package SelveVik;

/**
 * Applies a type, ordinal and position to a column and matches strings by equality or containment.
 */
public class StringMatchFilter
{
    enum MatchMode 
    {
        Equals, Contains
    }

    private int position = -1;
    private int limit = -1;
    private String pattern = "";
    private String text = "";
    private MatchMode mode = MatchMode.Equals;

    public StringMatchFilter()
    {
    }


    public int getPosition()
    {
        return position;
    }
    
    public int getLimit()
    {
        return limit;
    }
    
    public String getText()
    {
        return text;
    }
    
    public void apply(ColumnPositionException column)
    {
        column.setDataType(this);
        // A value of -1 means unset, so the column keeps its current value.
        if (position != -1)
        {
            column.setOrdinal(position);
        }
        if (limit != -1)
        {
            column.setPosition(limit);
        }
    }
    
    public boolean matches(String element)
    {
        if (mode == MatchMode.Equals)
        {
            // A null element throws.
            return element.equals(pattern);
        }
        return element.contains(pattern);
    }
}
