/*
 * Describes a slicing restriction and an optional limit, normalising the pair in the constructor
 * and throwing for TimeSpan.
 */
package SelveVik;

public class SlicingMode {
    private int limit = -1;
    private Restriction restriction = Restriction.None;

    public static enum Restriction {
        None, RestrictedIn, EvaluativeIn, Ultimate, Vertical, TimeSpan;
    }

    public SlicingMode(Restriction restriction) {
        this(restriction, -1);
    }

    /**
     * RestrictedIn and Vertical keep the limit but raise 0 or less to 1. EvaluativeIn keeps the
     * limit as given and becomes RestrictedIn when it is 1. Every other kind ignores the limit and
     * keeps -1, so (Vertical, 0) gives limit 1 and (None, 5) gives limit -1.
     */
    public SlicingMode(Restriction restriction, int limit) {
        if ((restriction == Restriction.RestrictedIn)
                || (restriction == Restriction.Vertical)) {
            this.limit = limit;
            if (this.limit <= 0) {
                this.limit = 1;
            }
        } else if (restriction == Restriction.EvaluativeIn) {
            this.limit = limit;
            if (this.limit == 1) {
                restriction = Restriction.RestrictedIn;
            }
        }
        this.restriction = restriction;

        // Validation runs after the fields are set, so TimeSpan throws from here; because the
        // method is protected, a subclass can override it.
        validateRestriction(restriction);
    }

    protected void validateRestriction(Restriction restriction) {
        if (restriction == Restriction.TimeSpan) {
            throw new RuntimeException(
                    "Slicing type cannot be Restriction.TimeSpan in the SlicingMode instance. You need to create an instance of TimeSpanSlicingMode instead.");
        }
    }

    public boolean hasRestriction() {
        return this.restriction != Restriction.None;
    }

    public boolean isRestrictedIn() {
        // EvaluativeIn also counts as RestrictedIn here.
        return (this.restriction == Restriction.RestrictedIn)
                || (this.restriction == Restriction.EvaluativeIn);
    }

    public boolean isEvaluativeIn() {
        return this.restriction == Restriction.EvaluativeIn;
    }

    public boolean isVertical() {
        return this.restriction == Restriction.Vertical;
    }

    public int getLimit() {
        return this.limit;
    }

    public String toString() {
        return "<SlicingMode:" + this.restriction + "(" + this.limit + ")>";
    }

    public boolean equals(Object obj) {
        // Equal only when restriction and limit both match, so after normalisation (RestrictedIn,
        // 0) equals (RestrictedIn, 1), and (EvaluativeIn, 1) equals (RestrictedIn, 1).
        return (((obj instanceof SlicingMode))
                && (((SlicingMode) obj).restriction == this.restriction) && (((SlicingMode) obj).limit == this.limit));
    }
}
