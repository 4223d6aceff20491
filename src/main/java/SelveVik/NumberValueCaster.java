package SelveVik;

class NumberValueCaster implements ValueTransformer
{

  private ValueConverter3 valueConverter;

  public NumberValueCaster(ValueConverter3 valueConverter)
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
        throw new CodedException2("NumberValueCast", e.getMessage());
      }
    }
  }

}
