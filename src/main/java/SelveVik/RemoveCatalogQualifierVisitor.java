package SelveVik;

import java.util.List;

/**
 * Removes the database name from the table object names.
 */
public final class RemoveCatalogQualifierVisitor extends
        ElementProcessor {
    /**
     * Constructs the visitor.
     */
    public RemoveCatalogQualifierVisitor(
        SchemaLookup target,
        List<Exception> errors) {
        super(
            OptionKey.RemoveCatalogColumnQualifier,
            target,
            errors);
    }

    @Override
    public void handle(
        ResultNode element, StatementScope path) {
        // remove the referenced database name
        new ClearCachedValuesVisitor(null,
            errors).runWithFallback(element, target, path);
    }

    @Override
    protected boolean supports(
        ResultNode element) {
        return hasNamedContent(element);
    }
}
