package SelveVik;

interface FeedSink extends Visitor {

    /**
     * Receives the execution context and may fail with FunctionException.
     */
    void visitNode(ExecutionContext context) throws FunctionException;
}
