package SelveVik;

import java.util.Vector;

/**
 * The node value comes from the constructor's nodeName, and the entry is dirty until one is
 * supplied.
 */
public class RowEntry extends EntryBase {
    private int byteOffset = 0;
    private int byteSize = 0;

    public int position = -1;

    private int
            hitMin = 0,
            hitMax = 0;

    private XmlNode parent = null;

    public boolean dirty = true;
    private String nodeValue = "";
    private Vector childNodes = new Vector();

    public RowEntry() {
        this(null, null, -1, "");
    }

    public RowEntry(XmlNode info, XmlNode parentInfo, int position, String nodeName) {
        // Without an info a placeholder XmlNode named "entry" is created under the parent.
        if (info == null)
            info = new XmlNode(parentInfo, "", "entry", "", "entry", new Vector(), new Vector(), -1, -1);

        this.info = info;
        this.parent = parentInfo;
        this.position = position;

        // An entry created with a node value starts out clean
        if (nodeName.length() > 0)
            dirty = false;

        this.nodeValue = nodeName;
    }

    public XmlNode getInfo() {
        return info;
    }

    protected XmlNode info = null;

    /**
     * This is a shallow clone, so childNodes and info stay shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
