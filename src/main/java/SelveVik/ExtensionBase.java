package SelveVik;

/**
 * The other name the sources use for ElementGroup, the SET OF / SEQUENCE OF decoder whose
 * children are made by createChild.
 */
abstract class ExtensionBase extends ElementGroup
{
}
