/*
 * A JoinPushdownTransform that adds no behaviour of its own and only hands its ClausePlacer
 * context to the parent constructor.
 */
package SelveVik;

public class BaseRequestWrapper extends JoinPushdownTransform {
    public BaseRequestWrapper(ClausePlacer context) {
        super(context);
    }
}
