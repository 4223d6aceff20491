package SelveVik;

/**
 * A message recipient: display name, address, the ESMTP parameters of its RCPT TO command and its
 * kind (0 To, 1 Cc, 2 Bcc), which the address lists call the flag id.
 */
public class Recipient
{
  private String name;
  private String address;
  private String parameters;
  private int type;

  public Recipient()
  {
    this("", "", "", 0);
  }

  public Recipient(String name, String address, String parameters, int type)
  {
    this.name = name == null ? "" : name;
    this.address = address == null ? "" : address;
    this.parameters = parameters == null ? "" : parameters;
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public String getAddress()
  {
    return address;
  }

  public String getParameters()
  {
    return parameters;
  }

  public int getType()
  {
    return type;
  }

  public int getFlagId()
  {
    return type;
  }
}
