/*
 * Scans XML start tags and counts attributes named id, or ending in :id, whose value equals the
 * text last passed to recordText. init reports true only when more than one such attribute has
 * been seen, meaning the value occurs twice or more.
 */
package SelveVik;

class IdAttributeCounter extends XmlScanner {
    private String idValue = "";
    private int matchCount = 0;

    public IdAttributeCounter(Object source, Object file) {
        super(source, file);
    }

    public void recordText(String pData) {
        this.idValue = pData;
    }

    public boolean init() {
        return this.matchCount > 1;
    }

    public void onStartTag(String uri, String lName, String qName, boolean more) {
        super.onStartTag(uri, lName, qName, more);
        // Every matching attribute on every tag adds one, so two matching attributes on a single
        // tag are enough to make init true.
        for (int i = 0; i < getAttributes().size(); i++) {
            XmlAttribute2 element = (XmlAttribute2) getAttributes().get(i);
            String curAttr = element.getName();

            if (((StringUtil.areEqual("id", curAttr)) || (curAttr
                    .endsWith(":id")))
                    && (StringUtil.areEqual(this.idValue, element
                            .getValue())))
                this.matchCount += 1;
        }
    }
}
