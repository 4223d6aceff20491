/*
 * Lists the kinds of join, plus NONE.
 */
package SelveVik;

public enum JoinType {
    LEFT, RIGHT, FULL, INNER, CROSS, NATURAL, COMMA, LEFT_SEMI, LEFT_ANTI, NONE
}
