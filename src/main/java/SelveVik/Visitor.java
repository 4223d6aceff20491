/*
 * One callback that receives a context and an attribute and may throw CodedException2.
 */
package SelveVik;

public interface Visitor {
    void visit(Context context, Attribute attribute) throws CodedException2;
}
