package SelveVik;

public interface ExtendedMarker
extends ResultListener4 {
}
