/*
 * Exposes a read-only item named _about whose values describe the running node: host key, serial
 * number, application paths, an environment label and EC2-derived identifiers. Each getValue call
 * resolves its value afresh from MachineId, the context's options or ProviderBase. select returns
 * a new provider carrying the filter value, while getNames returns the same fixed list of seven
 * names whatever the filter, and setValue ignores writes.
 */
package SelveVik;

import java.util.Vector;

class SystemInfoProvider extends ReadOnlyItem{
	private Context context = null;
	public String filterValue = "*";
	Vector names = new Vector();

	public SystemInfoProvider(Context context) {
		itemName = "_about";
		this.context = context;
		names.add("nodeid");
		names.add("ec2nodeid");
		names.add("ec2instanceid");
		names.add("sno");
		names.add("approot");
		names.add("appbin");
		names.add("env");
	}

	@Override
	public Attribute select(String value, boolean secure) {
		// The new provider shares this one's context, so only filterValue differs between them.
		SystemInfoProvider ssessionsProvider = new SystemInfoProvider(context);
		ssessionsProvider.filterValue = value;
		return ssessionsProvider;
	}

	@Override
	public String getValue(String name, boolean secure){
		// Names match case-insensitively; null option values become "", ec2instanceid is returned
		// as ProviderBase gives it, and an unknown name returns null.
		if (name.equalsIgnoreCase("nodeid"))
			return (MachineId.getHostKey() == null) ? "" :  MachineId.getHostKey();
		else if (name.equalsIgnoreCase("sno"))
			return (context.options.serialNumber == null) ? "" :  context.options.serialNumber;
		else if (name.equalsIgnoreCase("approot"))
			return (context.options.fileName == null) ? "" :  context.options.fileName;
		else if (name.equalsIgnoreCase("appbin"))
			return (context.options.appBin == null) ? "" :  context.options.appBin;
		else if (name.equalsIgnoreCase("env"))
			return ("jdbc" == null) ? "" :  "jdbc";
		else if (name.equalsIgnoreCase("ec2nodeid")) {
			String instid = ProviderBase.getEc2InstanceId();
			// The EC2 node id is the hashed instance id, or "" when no instance id is available.
			return NameUtil.isEmpty(instid) ? "" : MachineId.hashHost(instid);
		}
		else if (name.equalsIgnoreCase("ec2instanceid"))
			return ProviderBase.getEc2InstanceId();
		else
			return null;
	}

	@Override
	public Vector getNames(String value, boolean secure){
		if (value == null)
			value = "*";
			
		return names;
	}

	@Override
	public void setValue(String name, String value){
	}
}
