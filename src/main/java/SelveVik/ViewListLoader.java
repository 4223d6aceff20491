/*
 * Loads view names and their query texts from a target object by calling its listViews and
 * getView(String) methods through MethodInvoker, once, on first need.
 */
package SelveVik;

class ViewListLoader extends UserDefinedViewBase {
	private MethodInvoker loader;
	private Object target;

	public ViewListLoader(final CacheConnectionBase ds,
            final Object target 
            ) 
	{
		super(ds);
		this.target = target;
		if (this.target != null) {
			super.initialized = true;
		}
	}

	@Override
	protected void ensureLoaded() throws Exception {
		// A non-null viewNames marks a finished load, so after a successful load the invoker is
		// not rebuilt and neither method is called again.
		if (this.viewNames != null) return;
		
		this.loader = new MethodInvoker(this.target, 2);
		this.loader.registerMethod(0, "listViews", new Class[] {});
		this.loader.registerMethod(1, "getView", new Class[] {String.class});

		Object vl = this.loader.invokeMethod(0);
		if (vl instanceof java.util.List) {
			// Every list element must be a String or toArray throws ArrayStoreException; a null
			// query becomes an empty string, keeping both arrays the same length.
			this.viewNames = (String[]) ((java.util.List)vl).toArray(new String[] {});
			this.viewQueries = new String[this.viewNames.length];
			for(int i=0; i<this.viewNames.length; i++) {
				Object qry = this.loader.invokeMethod(1, new Object[]{this.viewNames[i]});
				if (qry == null) {
					this.viewQueries[i] = "";
				} else {
				    this.viewQueries[i] = (String)qry;
				}
			}
			this.validateViewNames();
		} else {
			// Any non-List result, null included, leaves both arrays empty.
			this.viewNames = new String[0];
			this.viewQueries = new String[0];
		}
	}

	// Never grants access
	@Override
	protected boolean checkAccess(final int operationType, 
			final String perm, 
			final BoundedRowSet request
			) throws Exception {
		return false;
	}
}
