package SelveVik;

/**
 * An empty ConfigMarker implementation. 
 */
class EmptyMarker implements ConfigMarker {
}
