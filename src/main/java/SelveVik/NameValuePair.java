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
