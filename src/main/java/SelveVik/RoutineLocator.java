/*
 * Parses a routine name from the token reader and records it as table and name when qualified,
 * otherwise as the name paired with "*".
 */
package SelveVik;

final class RoutineLocator {
    private final SqlTokenReader tokenReader;
    private StringPair2 location;

    public RoutineLocator(SqlTokenReader reader) {
        tokenReader = reader;
    }

    public void locate() throws Exception {
        TableSource node = RoutineParser.parseName(tokenReader);
        location = (node.getTable() == null)
                 ? new StringPair2(node.getName(), "*")
                 : new StringPair2(node.getTable(), node.getName());
    }

    /**
     * Null until locate has run.
     */
    public StringPair2 getLocation() {
        return location;
    }
}
