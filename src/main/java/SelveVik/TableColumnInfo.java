/*
 * Column descriptor whose name, comment, nullability, auto-increment flag, length and default
 * value come from a constructor and are read through getters, plus offsets writable through
 * setters. The no-argument constructor gives empty strings, false and zero.
 */
package SelveVik;

public class TableColumnInfo implements Cloneable {
    protected String name;
    protected String comment;
    protected boolean nullable;
    protected boolean autoIncrement;
    protected long length;
    protected String defaultValue;
    private int position = 0;
    private int startOffset = 0;
    /**
     * Start at -1 until a setter assigns them, unlike startOffset, which starts at 0.
     */
    private int endOffset = -1;
    private int markerOffset = -1;
    private String openQuote = "";
    private String closeQuote = "";
    private String separator = "";


    public TableColumnInfo(String name, String comment, boolean nullable, boolean autoIncrement, long length, String defaultValue) {
        this.name = name;
        this.comment = comment;
        this.nullable = nullable;
        this.autoIncrement = autoIncrement;
        this.length = length;
        this.defaultValue = defaultValue;
    }

    public TableColumnInfo() {
        this.name = "";
        this.comment = "";
        this.nullable = false;
        this.autoIncrement = false;
        this.length = 0;
        this.defaultValue = "";
    }


    public String getName() {
        return this.name;
    }

    public String getComment() {
        return this.comment;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public boolean isAutoIncrement() {
        return this.autoIncrement;
    }

    public long getLength() {
        return this.length;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Setters store any value without range checks.
     */
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public void setMarkerOffset(int markerOffset) {
        this.markerOffset = markerOffset;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Field-by-field copy from Object.clone, allowed because the class implements Cloneable;
        // strings are immutable, so the clone shares nothing that can change.
        return super.clone();
    }
}
