/*
 * Names comparison kinds: equality, ordering, IS tests, LIKE, IN, DISTINCT FROM, plus NONE and
 * CUSTOM.
 */
package SelveVik;

public enum CompareOp {
    NONE,
    EQUAL,
    BIGGER_EQUAL,
    BIGGER,
    SMALLER_EQUAL,
    SMALLER,
    NOT_EQUAL,
    IS_NOT,
    IS,
    FALSE,
    TRUE,
    LIKE,
    IN,
    NOT_IN,
    CONTAINS,
    DISTINCT_FROM,
    NOT_DISTINCT_FROM,
    CUSTOM
}
