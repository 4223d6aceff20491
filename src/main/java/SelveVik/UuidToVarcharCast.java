/*
 * Returns null for null input, and otherwise the converter's text in upper case. A conversion
 * failure is rethrown as a FunctionException carrying its message.
 */
package SelveVik;

class UuidToVarcharCast implements ValueTransformer{
	private DatabaseValueConverter converter;

	public UuidToVarcharCast(DatabaseValueConverter converter) {
    this.converter = converter;
  }
	
	@Override
	public Object transform(Object uuid, CacheWriteOptions options)
    throws Exception {
    if(uuid == null) {
      return null;
    }
    try {
      return converter.toText(uuid).toUpperCase();
    } catch (Exception e) {
        throw new FunctionException("UUID2VarcharCast", e.getMessage());
    }		
  }

}
