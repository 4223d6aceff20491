/*
 * Keeps a user's grants as a list of PrivilegeBase entries, each named by a scope, and answers
 * privilege checks against them. Every account starts with an AlwaysAllowRule entry named admin.
 * grant and grantBits add a PrivilegeSet for a new scope on first use. Lookups compare scope names
 * case-insensitively and take the first match.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class UserAccount extends AccountBase {

    public final String user;
    private final List<PrivilegeBase> grants;
    private final AlwaysAllowRule adminEntry = new AlwaysAllowRule("admin");
    /**
     * Defaults to MySQL until setType is called.
     */
    private DatabaseType type = DatabaseType.MySQL;
    public UserAccount(String username, String password, String clientHost) {
        super(username, password, clientHost);
        this.user = username;
        this.grants = new ArrayList<>();
        grants.add(adminEntry);
    }
    /**
     * Returns null when no entry's name matches scope.
     */
    private PrivilegeBase findGrant(String scope) {
        PrivilegeBase privilege = null;
        for (int i = 0; i < grants.size(); i++) {
            PrivilegeBase entry = grants.get(i);
            if (StringUtil.equalsIgnoreCase(entry.getName(), scope)) {
                privilege = entry;
                break;
            }
        }
        return privilege;
    }
    public DatabaseType getType() {
        return type;
    }
     public void setType(DatabaseType type) {
        this.type = type;
    }

    @Override
    public void grantBits(String scopeName, int bits) throws Exception {
        PrivilegeBase privilege = findGrant(scopeName);
        if (null == privilege) {
            privilege = new PrivilegeSet(scopeName);
            grants.add(privilege);
        }
        // set bits
        if ((0x20 & bits) > 0) {
            privilege.setPrivilege(Privilege.Create_priv, YesNo.YES);
            privilege.setPrivilege(Privilege.Create_user_priv, YesNo.YES);
        }
        if ((0x40 & bits) > 0) {
            privilege.setPrivilege(Privilege.Drop_priv, YesNo.YES);
        }
        if ((0x80 & bits) > 0) {
            privilege.setPrivilege(Privilege.Grant_priv, YesNo.YES);
        }
        if ((0x01 & bits) > 0) {
            privilege.setPrivilege(Privilege.Insert_priv, YesNo.YES);
        }
        if ((0x02 & bits) > 0) {
            privilege.setPrivilege(Privilege.Update_priv, YesNo.YES);
        }
        if ((0x04 & bits) > 0) {
            privilege.setPrivilege(Privilege.Delete_priv, YesNo.YES);
        }
        if ((0x08 & bits) > 0) {
            privilege.setPrivilege(Privilege.Select_priv, YesNo.YES);
            privilege.setPrivilege(Privilege.Execute_priv, YesNo.YES);
        }
        if ((0x10 & bits) > 0) {
            privilege.setPrivilege(Privilege.Show_db_priv, YesNo.YES);
            privilege.setPrivilege(Privilege.Show_view_priv, YesNo.YES);
        }
    }

    @Override
    public void grant(String scopeName, Privilege privilege) throws Exception {
        PrivilegeBase entry = findGrant(scopeName);
        if (null == entry) {
            entry = new PrivilegeSet(scopeName);
            grants.add(entry);
        }
        entry.setPrivilege(privilege, YesNo.YES);
    }

    @Override
    public boolean hasPrivilege(String scopeName, Privilege privilege) throws Exception {
        PrivilegeBase grant = findGrant(scopeName);
        if (null == grant) {
            // An unknown scope denies every privilege.
            return false;
        } else if (YesNo.YES == grant.getPrivilege(Privilege.All_priv)) {
            return true;
        }
        return grant.getPrivilege(privilege) == YesNo.YES;
    }
    @Override
    public String[] getNames() {
        List<String> result = new ArrayList<String>();
        for (PrivilegeBase entry : grants) {
            result.add(entry.getName());
        }
        // Names are returned in grant order, starting with admin.
        return result.toArray(new String[0]);
    }
    public UserAccount copy() {
        // The new account's constructor already adds its own admin entry. Clones of this account's
        // grants, including its admin entry, are appended after it, so lookups by name find the
        // constructor's entry first.
        UserAccount res = new UserAccount(this.user, this.getPassword(), this.getHost());
        for (PrivilegeBase grant : grants) {
            res.grants.add((PrivilegeBase)grant.clone());
        }
        return res;
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
    
}
