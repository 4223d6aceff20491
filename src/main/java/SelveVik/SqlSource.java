/*
 * A marker interface that adds no members to DataSink.
 */
package SelveVik;

public interface SqlSource extends DataSink
{

}
