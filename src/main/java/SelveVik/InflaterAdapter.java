/*
 * Empty class that only combines BaseObject with the ConfigMarker interface.
 */
package SelveVik;

public class InflaterAdapter extends BaseObject implements ConfigMarker {

}
