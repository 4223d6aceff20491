/*
 * Lists three kinds of routine: table, function and procedure.
 */
package SelveVik;

enum RoutineKind
{
    TABLE, FUNCTION, PROCEDURE;
}
