package SelveVik;

class UuidToVarcharCast implements ValueTransformer{
	private ValueConverter converter;

	public UuidToVarcharCast(ValueConverter converter) {
    this.converter = converter;
  }
	
	@Override
	public Object cast(Object uuid, RequestOptions options)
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
