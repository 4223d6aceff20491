package SelveVik;

/**
 * Marker type adding no members to ReliableChannel.
 */
interface DataSourceExtension extends ReliableChannel
{
}
