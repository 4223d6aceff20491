package SelveVik;

/**
 * find always builds a new DataSourceConfig instead of looking one up; register attaches the item
 * to the source.
 */
class DataSourceConfigFactory implements ItemRegistry {
	private final SessionCloser source;

	public DataSourceConfigFactory(SessionCloser source) {
		this.source = source;
	}

	@Override
	public DataSourceConfig find(String typeId) {
		return new DataSourceConfig(typeId);
	}

	@Override
	public void register(DataSourceConfig item) {
		item.setConnectionHandle(source);
	}
}
