package SelveVik;

class StringArrayHolder
{
    public String name = "";
    public int count = 0;
    public String values[] = new String[0];

    StringArrayHolder(String name, String values[])
    {
        this.name = name;
        count = values.length;
        this.values = values;
    }
}
