package SelveVik;

/**
 * Describes one parameter of a prepared statement, as returned beside the result columns in
 * ColumnAndParameterSet. No caller reads a parameter description yet, so it carries no members.
 */
public class ParameterDefinition {
}
