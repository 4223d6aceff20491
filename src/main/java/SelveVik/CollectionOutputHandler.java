package SelveVik;

/**
 * Writes the output of an operation as a collection
 */

public class CollectionOutputHandler extends ODataJsonWriter
  {


  /**
   * Called before any input rows have been sent to this class.
   *
   * @param instance the procedure instance that is being invoked
   * @throws CodedException2 if an error occurs during preparation
   */
  @Override
  public void prepare(Context instance)
      throws CodedException2
    {
    super.prepare(instance);
    writeMetadata=false;
    // Example: container "C" and feed "F" give "Collection(C.FOutput)".
    typeName = "Collection("+containerName+"."+feedTitle+"Output)";
    if (currentOperation!=null)
      {
      fieldMappings.clear();
      for(int i=0;i<currentOperation.attributes.size();i++){
        FieldDef fld = (FieldDef) currentOperation.attributes.get(i);
        String mappingKey=fld.name;
        String name=fld.alias;
        // An empty alias falls back to the field name.
        if(StringUtil.isEmpty(name))
          name = fld.name;
        String type=fld.dataType;
        // Keys are lowercased so lookups ignore case.
        fieldMappings.put(mappingKey.toLowerCase(),new ODataEntryWriter.FieldMapping(name,type));
      }
    }
  }

  @Override
  protected void applyStatusCode(Context a_session,boolean error)
      throws CodedException2
    {
    Attribute response= a_session.getItem("_response");
    if(response!=null)
      {
      // Only the 400 or 200 status is set; with no _response item nothing is set.
      if(error)
        response.setValue("statuscode","400");
      else
        response.setValue("statuscode","200");
      }
    }

    
  }
