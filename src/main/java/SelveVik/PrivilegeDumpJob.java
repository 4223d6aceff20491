package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one row per account listing its stored credential string and Y/N privilege flags.
 */
final class PrivilegeDumpJob extends BaseTable
{
    private final AbstractEndpointRegistry accounts;

    public PrivilegeDumpJob(AbstractEndpointRegistry accounts, ResultColumnInfo[] columnInfos)
    {
        // No entry registry is passed, so the inherited registry field is null for this job.
        super(null, columnInfos);
        this.accounts = accounts;
    }

    public ResultRowCursor buildResult() throws Exception
    {
        List list = new ArrayList();
        String[] accountIds = accounts.getOptionNames();
        // A single builder is reused for every account; each with call overwrites the same keys
        // before build is taken.
        PropertyBuilder item = new DefaultUserPrivileges();
        for (String accountId : accountIds)
        {
            Option option = accounts.findOption(accountId);

            String pwdStr = option.getDescription();
            // Strips the scheme prefix so only the stored value after the colon is reported; other
            // formats pass through unchanged.
            if (pwdStr.startsWith("SHA1SHA1:"))
            {
                pwdStr = pwdStr.substring("SHA1SHA1:".length());
            }
            else if (pwdStr.startsWith("aes256pk:"))
            {
                pwdStr = pwdStr.substring("aes256pk:".length());
            }

            // Each privilege column reads Y when the account option accepts the matching
            // privilege, otherwise N.
            item.with("User", accountId).with("authentication_string", pwdStr).
            with("Create_user_priv", option.accepts(Privilege.Create_user_priv) ? "Y" : "N").
            with("Create_priv", option.accepts(Privilege.Create_priv) ? "Y" : "N").
            with("Drop_priv", option.accepts(Privilege.Drop_priv) ? "Y" : "N").
            with("Select_priv", option.accepts(Privilege.Select_priv) ? "Y" : "N").
            with("Insert_priv", option.accepts(Privilege.Insert_priv) ? "Y" : "N").
            with("Update_priv", option.accepts(Privilege.Update_priv) ? "Y" : "N").
            with("Delete_priv", option.accepts(Privilege.Delete_priv) ? "Y" : "N").
            with("Alter_priv", option.accepts(Privilege.Alter_priv) ? "Y" : "N").
            with("Show_db_priv", option.accepts(Privilege.Show_db_priv) ? "Y" : "N").
            with("Show_view_priv", option.accepts(Privilege.Show_view_priv) ? "Y" : "N").
            with("Execute_priv", option.accepts(Privilege.Execute_priv) ? "Y" : "N").
            with("Grant_priv", option.accepts(Privilege.Grant_priv) ? "Y" : "N");
            
            list.add(item.build());
        }
        return new ListResultSet(columns, list, converter);
    }
}
