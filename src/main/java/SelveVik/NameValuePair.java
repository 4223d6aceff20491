package SelveVik;

final class  NameValuePair {

    public String name;

    public Object value;
}
