/*
 * Registers MYSQL_SYSTEM_VARIABLE, which takes name, scope and database alias as args 0 to 2,
 * finds the active connection for that alias and reads the name from its global or local store.
 */
package SelveVik;

/**
 * Looks up a system variable by name in the GLOBAL or the session scope.
 */
class SystemVariableFunction extends FunctionBase {
    public SystemVariableFunction(MySqlServer g) {
        super(g, "MYSQL_SYSTEM_VARIABLE", 12, 3, 3);
    }

    @Override
    public Object invoke(FunctionCallContext sender, Object[] args) throws Exception {
        String databaseAlias = (String)args[2];
        String scope = (String)args[1];
        String name = (String)args[0];

        Object value = null;
        SystemVariables system = (SystemVariables)this.function.findActiveConnection(databaseAlias);
        SessionVariables scopeVariables;
        // Any scope text other than GLOBAL in some letter case, such as SESSION, selects the local
        // store.
        if (StringUtil.equalsIgnoreCase("GLOBAL", scope)) {
            scopeVariables = system.getScope().globalStore;
        }
        else {
            scopeVariables = system.getScope().localStore;
        }

        value = scopeVariables.get(name);
        return value;
    }
}
