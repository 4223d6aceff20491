/*
 * Declares callbacks for visiting item groups, table and view nodes, plus describe, which returns
 * a string for a TableInfo.
 */
package SelveVik;

interface TreeVisitor
{

    public void visitFirst(ItemGroup nodeB);
    public void visitSecond(TableInfo nodeB);
    public void visitThird(ItemGroup nodeB);
    public void visitFourth(ViewInfo nodeB);
    public void visitFifth(ViewDefinition nodeB);
    public void visitSixth(ViewDefinition nodeB);
    public void visitSeventh(TableDefinition nodeB);
    public String describe(TableInfo nodeB);

}
