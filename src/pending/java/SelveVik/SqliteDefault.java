package SelveVik;

class SqliteDefault extends FallbackHandler{

    public SqliteDefault(){
        // Always uses the inherited default message.
        super(DefaultMessage);
    }
}
