package SelveVik;

import java.util.Vector;

/**
 * Counts the elements of a document whose Id attribute (Id, ID or id, with or without a prefix such
 * as wsu:) has a given value. A signature reference to an id that more than one element carries is
 * refused, since the verified element need not be the one processed (XML signature wrapping).
 */
class DuplicateIdChecker extends XmlDocument {
    private String targetId = "";
    private int count = 0;

    public DuplicateIdChecker(Object listener, Object owner) {
        super(listener, owner);
    }

    public void setTargetId(String id) {
        targetId = id == null ? "" : id;
    }

    /** Parses the whole document and counts the elements that carry the target id. */
    public void parse(String text) throws ProviderException {
        count = 0;
        parseInput(text, true, true);
        if (getRoot() != null)
            countIds(getRoot());
    }

    public boolean hasDuplicate() {
        return count > 1;
    }

    private void countIds(XmlNode node) {
        for (int i = 0; i < node.attributes.size(); i++) {
            XmlAttribute2 att = (XmlAttribute2) node.attributes.get(i);
            if ((att.matchesName("Id") || att.matchesName("ID") || att.matchesName("id"))
                    && targetId.equals(att.getValue())) {
                count++;
                break;
            }
        }
        Vector children = node.getChildren();
        for (int i = 0; i < children.size(); i++)
            countIds((XmlNode) children.get(i));
    }
}
