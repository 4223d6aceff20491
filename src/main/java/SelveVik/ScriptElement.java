package SelveVik;

public class ScriptElement {
}
