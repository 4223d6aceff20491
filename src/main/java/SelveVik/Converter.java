package SelveVik;

//
// Produces fields and converts one field against another.
//
public interface Converter
{
   JoinType getParameters();

   /**
    * Yields the next field from the source.
    */
   ElementList nextField() throws Exception;

   ElementList convert(ElementList csvField, ElementList dbColumn) throws Exception;
}
