/*
 * Keeps view names and queries in the store named by viewName and loads them lazily into the
 * inherited arrays. checkAccess checks the action against the loaded list, rewrites the whole
 * store, then clears the arrays so that the next ensureLoaded rereads it.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class LocalViews extends UserDefinedViewBase implements ThrowingAction{

	private String viewName;
	private boolean enabled;

	/**
	 * There is one instance per connection. The first call stores it in the connection's registry,
	 * and later calls return that instance even if they pass a different viewName.
	 */
	public static LocalViews getInstance(CacheConnectionBase connection, String viewName) {
		ObjectRegistry objectRegistry = connection.getObjectRegistry();
		LocalViews ret = (LocalViews)objectRegistry.get("JSONViewsInstance");
		if (ret != null)
			return ret;
		ret = new LocalViews(connection, viewName);
		objectRegistry.put("JSONViewsInstance", ret);
		return ret;
	}

	public LocalViews(CacheConnectionBase connection, String viewName) {
		super(connection);
		this.viewName = viewName;
		// Without a view source, the instance reports itself closed and loads as an empty list.
		if (StringUtil.exists(viewName))
			enabled = true;
		else
			enabled = false;
	}

	@Override
	public boolean isOpen() {
		return enabled;
	}

	@Override
	protected void ensureLoaded() throws Exception {
		// A null viewNames marks the views as not loaded. clearCache sets it back to null to force
		// a reread.
		if (viewNames == null) {
			if (StringUtil.exists(viewName)) {
				ViewFileLoader loader = new ViewFileLoader(viewName, context.getLogSink());
				try {
					loader.load();
				}
				catch(Exception e) {
					throw ErrorChainFactory.wrap(e, new ErrorDetails(ErrorCategory.METADATA, 0, StringUtil.getMessage(e)));
				}
				List<String> _viewNames = new ArrayList<String>();
				List<String> _viewQueries = new ArrayList<String>();
				// Names and queries are collected in step, so index i of viewNames pairs with
				// index i of viewQueries.
				while (loader.hasNext()) {
					_viewNames.add(loader.currentName());
					_viewQueries.add(loader.currentValue());
				}
				viewNames = _viewNames.toArray(new String[0]);
				viewQueries = _viewQueries.toArray(new String[0]);

				validateViewNames();
			}
			else {
				viewNames = new String[0];
				viewQueries = new String[0];
			}
		}
	}

	// action: 0 = create, 1 = alter, 2 = drop
	@Override
	protected boolean checkAccess(int action, String name, BoundedRowSet req) throws Exception
	{
		ensureLoaded();
		int index = fetchViewColumns(name);
		if (action == 0) {
			if (index != -1)
				throw ErrorBuilder.create(ErrorCategory.CORE, "CREATE LOCAL VIEW failed. The local view already exists. View: {0}", new Object[]{name});
		}
		else if (action == 1) {
			if (index == -1)
				throw ErrorBuilder.create(ErrorCategory.CORE, "ALTER LOCAL VIEW failed. The local view does not exist. View: {0}", new Object[]{name});
		}
		else if (action == 2) {
			if (index == -1)
				throw ErrorBuilder.create(ErrorCategory.CORE, "DROP LOCAL VIEW failed. The local view does not exist. View: {0}", new Object[]{name});
		}


		ViewWriter viewWriter = null;
		try {
			String query = null;
			if (req != null)
				query = DatabaseDriver.getDefault().toSql(req);
			viewWriter = new ViewWriter(viewName, context.getLogSink());
			viewWriter.open();
			// Every view except the matched one is copied back. At the match, alter writes the new
			// query in place and drop writes nothing. Create appends after the loop, so views A
			// and B plus a create of C write A, B, C.
			for (int i=0; i<viewNames.length; ++i) {
				if (index == i) {

					if (action == 1) {
						viewWriter.writeView(viewNames[i], query);
					}
				}
				else {
					viewWriter.writeView(viewNames[i], viewQueries[i]);
				}
			}
			if (action == 0) {
				viewWriter.writeView(name, query);
			}
		}
		finally {
			if (viewWriter != null) {
				viewWriter.close();
			}
		}
		// This is reached only when the write succeeded. Dropping the arrays and the column cache
		// makes the next access load the store as it was just written.
		clearCache();

		return true;
	}

	private int fetchViewColumns(String withName) {
		if (viewNames != null) {
			for (int i=0; i<viewNames.length; ++i) {
				if (StringUtil.equalsIgnoreCase(withName, viewNames[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	private void clearCache() {
		viewNames = null;
		viewQueries = null;
		columnCache = null;
	}

}
