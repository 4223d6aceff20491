/*
 * Releasable contract for a named row transform with properties and a readiness check.
 */
package SelveVik;

public interface TransformContext extends Releasable {

  String getName();

  Dimensions getProperties();

  void setInput(TableRow input);

  boolean isReady();

  void transform(TableRow input, TableRow output) throws Exception;
}
