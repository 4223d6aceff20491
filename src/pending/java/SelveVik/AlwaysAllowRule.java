package SelveVik;

/**
 * Implements a rule that always allows access
 */
final class AlwaysAllowRule extends PrivilegeBase {

    /**
     * Set the value of a particular permission
     */
    @Override
    public void setPrivilege(Privilege privilege, PrivilegeValue value) {
    }

    public AlwaysAllowRule(String ruleName) {
        super(ruleName);
    }

    /**
     * Return the value of a particular privilege
     */
    @Override
    public PrivilegeValue getPrivilege(Privilege p) {
        return PrivilegeValue.YES;
    }

    @Override
    public Object clone() {
        // Returns the same instance, since the object keeps no state that a copy would need.
        return this;
    }
}
