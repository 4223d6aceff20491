package SelveVik;

/**
 * Type of expression values at runtime 
 */
public enum ValueType  
{
    UNKNOWN, NULL, STRING, BOOLEAN,
    NUMBER, DATETIME, BINARY
}
