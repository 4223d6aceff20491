package SelveVik;

public class QualifiedAttribute {
}
