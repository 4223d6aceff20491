/*
 * Supplies column metadata for a ColumnPair, passing the pair's second element as text to the
 * superclass as the name. Character-set answers are resolved from session variables in the scope's
 * local store each time they are asked for. The sink, scope and metrics given at construction are
 * returned as they were passed.
 */
package SelveVik;

import java.nio.charset.Charset;

/**
 * Column metadata.
 */
final class ColumnMetadata extends SystemVariables {

    private final ClientOutput sink;
    private final ColumnPair columnPair;
    private final ScopeContext scope;
    private final MetricsSink metrics;

    /**
     * Initializes a new instance of the class.
     */
    public ColumnMetadata(ColumnPair columnPair, ScopeContext scope, String typeName, ConnectionManager family, ClientOutput sink, MetricsSink metrics) {
        super(columnPair.second.toString(), typeName, family);
        this.columnPair = columnPair;
        this.scope = scope;
        this.sink = sink;
        this.metrics = metrics;
    }

    @Override
    public int getFlags() {
        // Uses the client character set; a missing or unrecognized name gives 8 bytes per
        // character.
        CharsetInfo charsetInfo = CharsetInfo.forName(this.scope.localStore.get(SessionVariables.characterSetClient));
        return charsetInfo == null ? 8 : charsetInfo.getMaxBytesPerChar();
    }

    @Override
    public Charset getCharset() {
        // The results character set wins, and the connection character set is used only when it is
        // empty; getLimit follows the same order, so the two stay consistent.
        String characterSet = this.scope.localStore.get(SessionVariables.characterSetResults);
        if (StringUtil.isEmpty(characterSet))
            characterSet = this.scope.localStore.get(SessionVariables.characterSetConnection);

        CharsetInfo charsetInfo = CharsetInfo.forName(characterSet);
        return charsetInfo != null ? charsetInfo.getJavaCharset() : CharsetInfo.DEFAULT_CHARSET;
    }

    @Override
    public int getLimit() {
        String characterSet = this.scope.localStore.get(SessionVariables.characterSetResults);
        if (StringUtil.isEmpty(characterSet))
            characterSet = this.scope.localStore.get(SessionVariables.characterSetConnection);

        CharsetInfo charsetInfo = CharsetInfo.forName(characterSet);
        // Falls back to 8 bytes per character when the name is not recognized.
        return charsetInfo != null ? charsetInfo.getMaxBytesPerChar() : 8;
    }

    @Override
    public ClientOutput getClientOutput() {
        return sink;
    }

    @Override
    public ColumnPair getColumnPair() {
        return this.columnPair;
    }

    @Override
    public ScopeContext getScope() {
        return this.scope;
    }

    @Override
    public MetricsSink getDbState() {
        return metrics;
    }
}
