package SelveVik;

public class Environment {
}
