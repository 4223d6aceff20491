/*
 * Parses CREATE SCHEMA, an optional IF NOT EXISTS and a name from a token reader into a schema
 * name and a flag, and supports cloning through copyFrom.
 */
package SelveVik;

/**
 * Represents a CREATE SCHEMA statement.
 */
public class CreateSchemaStatement extends ResultNode {
    private boolean ifNotExists = false;
    private String schemaName = "";

    public CreateSchemaStatement(SqlNodeVisitor parent) {
        super(parent);
    }

    public CreateSchemaStatement(final SqlTokenReader tokenizer,
            final SqlNodeVisitor parent) throws Exception {
        super(parent);
        // The current token is assumed to be CREATE and is skipped unchecked, while SCHEMA, NOT
        // and EXISTS are checked through expect.
        tokenizer.next(); // Skipping CREATE
        tokenizer.expect("SCHEMA");

        Token t = tokenizer.current();
        if (t.is("IF")) {
            tokenizer.next(); // Skipping IF
            tokenizer.expect("NOT");
            tokenizer.expect("EXISTS");

            this.ifNotExists = true;
            // Re-read after the expect calls so that t refers to the token following the modifier.
            t = tokenizer.current();
        }

        if (t.isEnd())
            throw tokenizer.error(ErrorChainFactory
                    .create("Expected schema name but statement ended prematurely."));

        // Any token text is taken as the name without further checks; tokens after the name are
        // left for the caller.
        this.schemaName = t.text;
        tokenizer.next(); // Skipping name
    }

    /** Gets the schema name. */
    public String getSchemaName() {
        return this.schemaName;
    }

    /** Determines if the IF NOT EXISTS modifier was used. */
    public boolean isIfNotExists() {
        return this.ifNotExists;
    }

    @Override
    public void accept(final ExpressionVisitor visitor) throws Exception {
        // Nothing to visit.
    }

    @Override
    public Object clone() {
        // Builds an instance with no parent and no parsed tokens, then copies the state across.
        CreateSchemaStatement copy = new CreateSchemaStatement(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(final ResultNode copyMe) {
        super.copyFrom(copyMe);
        // The cast throws ClassCastException if copyMe is not a CreateSchemaStatement.
        CreateSchemaStatement stmt = (CreateSchemaStatement) copyMe;
        this.ifNotExists = stmt.ifNotExists;
        this.schemaName = stmt.schemaName;
    }
}
