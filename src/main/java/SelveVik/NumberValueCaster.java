/*
 * Turns a non-null value into text through the supplied converter and passes null through
 * unchanged.
 */
package SelveVik;

class NumberValueCaster implements ValueTransformer
{

  private DatabaseValueConverter valueConverter;

  public NumberValueCaster(DatabaseValueConverter valueConverter)
  {
    this.valueConverter = valueConverter;
  }

  @Override
  public Object transform(Object value, CacheWriteOptions util) throws Exception
  {
    if (value == null)
      return null;
    else
    {
      try
      {
        return valueConverter.toText(value);
      }
      catch (Exception e)
      {
        // Any converter failure is rethrown as a CodedException2 with code NumberValueCast,
        // carrying over only the message.
        throw new CodedException2("NumberValueCast", e.getMessage());
      }
    }
  }

}
