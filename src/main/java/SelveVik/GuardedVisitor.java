/*
 * Runs OffsetRowFilter, built with the stored ConnectionView, over each supported node wrapped in
 * a SqlStatement.
 */
package SelveVik;

import java.util.List;

/**
 * Wendet den {@link OffsetRowFilter} auf unterstuetzte Knoten an; Fehler werden gesammelt.
 */
public class GuardedVisitor extends ElementProcessor {
    private ConnectionView context;

    public GuardedVisitor(SchemaLookup source, ConnectionView context, List<Exception> exceptions) {
        super(OptionKey.OffsetNormalizer, source, exceptions);
        this.context = context;
    }

    @Override
    protected boolean supports(ResultNode node) {
        return hasNamedContent(node);
    }
    
    @Override
    public void handle(ResultNode node, StatementScope alias) {
        try {
            final OffsetRowFilter walker = new OffsetRowFilter(context);
            walker.rewrite(new SqlStatement(node));
        }
        catch (Exception exc) {
            errors.add(exc);
        }
        
    }
}
