/*
 * Plain mutable property holder: it stores naming strings, an int flag word, a nullability flag, a
 * byte payload and a vector of items, each read and written through its own accessor with no
 * validation and no rule linking one field to another. Every string starts as the empty string and
 * the payload starts as AbstractStore.EMPTY_BYTES, so a fresh instance returns no null from a
 * getter until a setter stores one.
 */
package SelveVik;

import java.util.Vector;

public class CertificateDetails
{
    /**
     * Starts as AbstractStore.EMPTY_BYTES rather than null.
     */
    private byte[] payload = AbstractStore.EMPTY_BYTES;
    private int flags = 0;
    private String schemaName = "";
    private String tableName = "";
    private String catalogName = "";
    private String alias = "";
    private String label = "";
    private String comment = "";
    private String defaultValue = "";
    private String format = "";
    private String charset = "";
    private String collation = "";
    private String owner = "";
    private String sourceName = "";
    private String qualifier = "";
    private boolean nullable = false;
    private String typeName = "";
    private String displayName = "";
    /**
     * Raw, untyped Vector: the class places no rule on what its elements are.
     */
    private Vector items = new Vector();
    //internal
    CertificateDetails() {  }
    /*
     * all accessors
     */
    public String getTypeName()
    {
        return typeName;
    }
    public void setTypeName(String n)
    {
        typeName = n;
    }
    public String getDisplayName()
    {
        return displayName;
    }
    public void setDisplayName(String n)
    {
        displayName = n;
    }
    public byte[] getPayload()
    {
        // Returns the stored array itself, not a copy, so writing into the result changes this
        // object's payload.
        return payload;
    }
    public void setPayload(byte[] o)
    {
        // Stores whatever StringUtil.copyBytes returns for o, unlike every other setter here,
        // which keeps its argument as given.
        payload = StringUtil.copyBytes(o);
    }
    public String getSchemaName()
    {
        return schemaName;
    }
    public void setSchemaName(String n)
    {
        schemaName = n;
    }
    public String getTableName()
    {
        return tableName;
    }
    public void setTableName(String n)
    {
        tableName = n;
    }
    public Vector getItems()
    {
        // Returns the live Vector, so additions or removals made by the caller show up in this
        // object.
        return items;
    }
    public void setItems(Vector v)
    {
        // Keeps the caller's reference: later changes the caller makes to v are seen here, and
        // passing null makes getItems return null.
        items = v;
    }
    public String getCatalogName()
    {
        return catalogName;
    }
    public void setCatalogName(String n)
    {
        catalogName = n;
    }
    public String getAlias()
    {
        return alias;
    }
    public void setAlias(String a)
    {
        alias = a;
    }
    public String getLabel()
    {
        return label;
    }
    public void setLabel(String n)
    {
        label = n;
    }
    public int getFlags()
    {
        return flags;
    }
    public void setFlags(int n)
    {
        // Stored as given; no bits are checked or masked.
        flags = n;
    }
    public String getComment()
    {
        return comment;
    }
    public void setComment(String c)
    {
        comment = c;
    }
    public String getDefaultValue()
    {
        return defaultValue;
    }
    public void setDefaultValue(String d)
    {
        defaultValue = d;
    }
    public String getFormat()
    {
        return format;
    }
    public void setFormat(String f)
    {
        format = f;
    }
    public String getCharset()
    {
        return charset;
    }
    public void setCharset(String s)
    {
        charset = s;
    }
    public String getCollation()
    {
        return collation;
    }
    public void setCollation(String c)
    {
        collation = c;
    }
    public String getOwner()
    {
        return owner;
    }
    public void setOwner(String o)
    {
        owner = o;
    }
    public String getQualifier()
    {
        return qualifier;
    }
    public void setQualifier(String q)
    {
        qualifier = q;
    }
    public void setSourceName(String n)
    {
        sourceName = n;
    }
    public boolean isNullable()
    {
        return nullable;
    }
    public void setNullable(boolean n)
    {
        nullable = n;
    }
}
