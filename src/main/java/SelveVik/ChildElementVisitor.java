package SelveVik;

/** 
 * Interface implemented by classes that visit an xml element.
 */
interface ChildElementVisitor {

    /**
     * Reports invalid content by throwing ContextualException.
     */
    void visit(XmlElement element) throws ContextualException;

}
