package SelveVik;

/** 
 * Interface implemented by classes that visit an xml element.
 */
interface ElementVisitor2 {

    /**
     * Reports invalid content by throwing ContextualException.
     */
    void visit(XmlElement element) throws ContextualException;

}
