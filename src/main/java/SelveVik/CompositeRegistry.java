/*
 * Endpoint registry that splits registrations in two. Endpoints implementing
 * InformationSchemaProvider go to an outer list, and all others go to an inner LocalRegistry whose
 * lists sit behind one lock. Before a non-provider endpoint is stored, the first provider
 * endpoint's handler, if it is a DatabaseRegistrationListener, is told the endpoint's name and
 * handler. Name listings put provider endpoints first, lookups try the local ones first, and
 * options live only in the local registry.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;

final class CompositeRegistry extends AbstractEndpointRegistry
{

	public CompositeRegistry()
	{
		endpoints = new ArrayList();
		local = new LocalRegistry();
	}

	@Override
	public void register(Endpoint endpoint)
	{
		if(endpoint instanceof InformationSchemaProvider)
			endpoints.add(endpoint);
		else
		{
			// Only the first provider endpoint is notified, and only if one was registered before
			// this endpoint; endpoints registered earlier are not replayed to it.
			if(endpoints.size() > 0)
			{
				Endpoint first = (Endpoint)endpoints.get(0);
				if(first.getHandler() instanceof DatabaseRegistrationListener)
					((DatabaseRegistrationListener)first.getHandler()).onEvent(endpoint.getName(), endpoint.getHandler());
			}
			local.register(endpoint);
		}
	}

	@Override
	public String[] getNames()
	{
		String localNames[] = local.getNames();
		String names[] = new String[localNames.length + endpoints.size()];
		for(int i = 0; i < endpoints.size(); i++)
			names[i] = ((Endpoint)endpoints.get(i)).getName();

		for(int j = endpoints.size(); j < names.length; j++)
			names[j] = localNames[j - endpoints.size()];

		return names;
	}

	@Override
	public Endpoint find(String s)
	{
		// A local endpoint wins over a provider endpoint of the same name, compared without case.
		Endpoint found = local.find(s);
		if(found != null)
			return found;
		for(Iterator iterator = endpoints.iterator(); iterator.hasNext();)
		{
			Endpoint endpoint = (Endpoint)iterator.next();
			if(StringUtil.equalsIgnoreCase(endpoint.getName(), s))
				return endpoint;
		}

		return null;
	}

	@Override
	public String[] getOptionNames()
		throws Exception
	{
		return local.getOptionNames();
	}

	@Override
	public void addOption(Option option)
	{
		local.addOption(option);
	}

	@Override
	public Option findOption(String s)
	{
		return local.findOption(s);
	}

	private ArrayList endpoints;
	private AbstractEndpointRegistry local;

	/**
	 * Keeps endpoints and options in insertion order. Lookups are linear and case-insensitive, and
	 * duplicates are kept, so find returns the earliest match.
	 */
	class LocalRegistry extends AbstractEndpointRegistry
	{

		@Override
		public void register(Endpoint endpoint)
		{
			synchronized(lock)
			{
				endpoints.add(endpoint);
			}
		}

		@Override
		public String[] getNames()
		{
			String names[];
			synchronized(lock)
			{
				names = new String[endpoints.size()];
				for(int i = 0; i < names.length; i++)
					names[i] = ((Endpoint)endpoints.get(i)).getName();

			}
			return names;
		}

		@Override
		public Endpoint find(String s)
		{
			synchronized(lock)
			{
				for(int i = 0; i < endpoints.size(); i++)
				{
					Endpoint endpoint = (Endpoint)endpoints.get(i);
					if(StringUtil.equalsIgnoreCase(s, endpoint.getName()))
						return endpoint;
				}

			}
			return null;
		}

		@Override
		public String[] getOptionNames()
			throws Exception
		{
			String names[];
			synchronized(lock)
			{
				names = new String[options.size()];
				for(int i = 0; i < names.length; i++)
					names[i] = ((Option)options.get(i)).getName();

			}
			return names;
		}

		@Override
		public void addOption(Option option)
		{
			synchronized(lock)
			{
				options.add(option);
			}
		}

		@Override
		public Option findOption(String s)
		{
			synchronized(lock)
			{
				Option option;
				for(Iterator iterator = options.iterator(); iterator.hasNext();)
				{
					option = (Option)iterator.next();
					if(StringUtil.equalsIgnoreCase(option.getName(), s))
						return option;
				}

			}
			return null;
		}

		private final Object lock = new Object();
		/**
		 * Shadows the outer endpoints field, so inside this class endpoints means the local list.
		 */
		private final ArrayList endpoints = new ArrayList();
		private final ArrayList options = new ArrayList();

	}

}
