/*
 * Names the part of a query in which an expression appears, such as Where, OrderBy or Offset.
 */
package SelveVik;

public enum QueryClauseType {
    NoTableSelectListItem,
    None,
    Where,
    Join,
    Grouping,
    Having,
    OrderBy,
    Limit,
    Offset,
    SubSelect,
    Union,
    SelectListItem,
    Full
}
