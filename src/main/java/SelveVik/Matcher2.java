package SelveVik;

import java.util.List;

/**
 * Whether an expression stands for given query nodes (the same objects)
 */
public interface Matcher2
{
    /**
     * Decides whether this expression stands for the given query node (the same object).
     */
    public boolean standsFor(Object node);
    public boolean standsForAny(List<Object> nodes);
}
