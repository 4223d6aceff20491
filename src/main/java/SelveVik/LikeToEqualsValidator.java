package SelveVik;

import java.util.List;

/**
 * Applies LikeToEqualsRewriter to nodes with named content: a LIKE whose pattern has no wildcard
 * becomes an equality.
 */
final class LikeToEqualsValidator extends ElementProcessor {
    public LikeToEqualsValidator(SchemaLookup metadata, List<Exception> errors) {
        super(OptionKey.TransformLikeToEquals, metadata, errors);
    }

    @Override
    public void handle(ResultNode node, StatementScope queryContext) {
        try {
            (new LikeToEqualsRewriter()).rewrite(new SqlStatement(node));
        } catch (Exception e) {
            this.errors.add(e);
        }
    }

    @Override
    protected boolean supports(ResultNode node) {
        return hasNamedContent(node);
    }
}
