/*
 * A callback whose single method runs against a metadata reader and a table source.
 */
package SelveVik;

public interface ProcedureInvoker {
  
 public void invoke(MetadataReader reader, TableSource sig) throws Exception;
}
