/*
 * Adds nothing to FileNameFunction, so all of its behaviour is inherited.
 */
package SelveVik;

public class CsvSourceBase extends FileNameFunction
{
}
