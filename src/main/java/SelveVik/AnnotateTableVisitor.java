/*
 * Processor for the AnnotateTableName option: it accepts a node with named content or with content
 * or a placeholder, and handle runs a fresh TableNameQualifier over it with the inherited target,
 * errors and scope.
 */
package SelveVik;

import java.util.List;

final class AnnotateTableVisitor extends ElementProcessor {
    public AnnotateTableVisitor(SchemaLookup metadata, List<Exception> resolutionErrors) {
        super(OptionKey.AnnotateTableName, metadata, resolutionErrors);
    }
    @Override
	public void handle(ResultNode node, StatementScope context)
	{
        TableNameQualifier qrw = new TableNameQualifier(null, errors);
        qrw.runWithFallback(node, target, context);
    }
    @Override
    protected boolean supports(ResultNode node) {
        return hasNamedContent(node) || hasContentOrPlaceholder(node);
    }
}
