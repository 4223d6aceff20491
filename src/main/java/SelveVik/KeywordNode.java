/*
 * Leaf node that holds a keyword name. It never counts as constant, its value is always the null
 * TypedValue, and clone copies only the name.
 */
package SelveVik;

public class KeywordNode extends AbstractNode
{
    private final String name;

    public KeywordNode(String nameStr)
    {
        name = nameStr;
    }
    
    public String getName()
    {
        return name;
    }

    @Override
    public TypedValue getValue()
    {
        return TypedValue.nullValue();
    }
    
    @Override
    protected void onChildAttached(AbstractNode child) {
    }
    
    @Override
    public boolean isConstant()
    {
        return false;
    }

    @Override
    public Object clone()
    {
        return new KeywordNode(name);
    }
    
}
