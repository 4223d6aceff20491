package SelveVik;

//
// Produces fields and converts one field against another.
//
public interface Converter
{
   Parameters getParameters();

   /**
    * Yields the next field from the source.
    */
   HeaderField nextField() throws Exception;

   HeaderField convert(HeaderField csvField, HeaderField dbColumn) throws Exception;
}
