/*
 * Reports assertion failures by throwing: getInstance lazily creates a DefaultStatementMocker and
 * keeps it in the public static instance field, which callers may also replace.
 */
package SelveVik;

public abstract class Assertor {
    public static Assertor instance;

    public static Assertor getInstance() {
        if (Assertor.instance == null) {
            Assertor.instance = new DefaultStatementMocker();
        }

        return Assertor.instance;
    }

    public void fail(String msg) throws CodedException2 {
        throw new ClientException(msg);
    }

    public void failComparison(String msg, String exp, String act) throws CodedException2 {
        // Actual comes before Expected, each on its own CRLF-ended line.
        String message = msg + "\r\n" + "Actual: " + act + "\r\n" + "Expected: " + exp + "\r\n";
        throw new ClientException(message);
    }

    public void fail(Exception e) throws CodedException2 {
        throw ErrorChainFactory.wrap((Throwable) e);
    }
}
