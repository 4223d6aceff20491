package SelveVik;

import java.util.List;

/**
 * 值筛选器
 */
public interface Matcher2
{
    /**
     * Decides whether a single value passes this filter.
     */
    public boolean matchesValue(Object value);
    public boolean matchesAny(List<Object> values);
}
