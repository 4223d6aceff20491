package SelveVik;

/**
 * Implements a rule that always allows access
 */
final class AlwaysAllowRule extends PrivilegeBase {

    /**
     * Set the value of a particular permission
     */
    @Override
    public void setPrivilege(Privilege privilege, YesNo value) {
    }

    public AlwaysAllowRule(String ruleName) {
        super(ruleName);
    }

    /**
     * Return the value of a particular privilege
     */
    @Override
    public YesNo getPrivilege(Privilege p) {
        return YesNo.YES;
    }

    @Override
    public Object clone() {
        // Returns the same instance, since the object keeps no state that a copy would need.
        return this;
    }
}
