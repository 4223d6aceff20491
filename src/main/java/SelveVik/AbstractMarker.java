package SelveVik;

abstract class AbstractMarker 
{
}
