package SelveVik;

final class  NameValuePair {

    public String name;

    public Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value == null ? null : value.toString();
    }

    public void setValue(String value) {
        this.value = value;
    }

    // A header line cut at its colon: the first length characters are the name.
    public void setName(String text, int length) {
        this.name = text.substring(0, length);
    }

    // A folded header line continues the value.
    public void appendValue(String text) {
        String current = getValue();
        this.value = current == null ? text : current + text;
    }

    public void replaceInName(String target, String replacement) {
        this.name = name.replace(target, replacement);
    }

    /**
     * Orders by name, then by value (a null sorts first); ignoreCase compares the names without
     * case, as HTTP header names are compared.
     */
    public int compare(NameValuePair other, boolean ignoreCase) {
        int result = compareText(name, other.name, ignoreCase);
        return result != 0 ? result : compareText(getValue(), other.getValue(), false);
    }

    private static int compareText(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }
}
