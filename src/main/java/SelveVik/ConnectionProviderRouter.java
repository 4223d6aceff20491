/*
 * Routes driver requests by the kind of source. Information-schema sources get one driver, built
 * from the factory sent as ProviderBase, opened on first use and then cached. All other sources go
 * through a static registry shared by every router. send registers factories, and setListener
 * collects observers for both paths.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ConnectionProviderRouter extends ConnectionProvider {

    /**
     * Static, so factories registered and sources opened through one router are shared with, and
     * closed by, every instance.
     */
    private static final DataSourceRegistry REGISTRY = new DataSourceRegistry();

    private KeyBundleFactory bundleFactory;

    private AbstractDatabaseDriver driver;

    private List<Routine> listeners;

    @Override
    public void setListener(Routine listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }

        this.listeners.add(listener);
    }

    @Override
    public AbstractDatabaseDriver open(Endpoint source) throws Exception {
        if (!(source instanceof InformationSchemaProvider)) {
            // Defaults to MySQL; only a UserAccount whose type is PgSQL or TDS picks another name.
            String typeName = "MySQL";
            if (source instanceof UserAccount) {
                DatabaseType type = ((UserAccount)source).getType();
                if (type == DatabaseType.PgSQL) {
                    typeName = "PgSQL";
                } else if (type == DatabaseType.TDS) {
                    typeName = "TDS";
                }
            }

            // A database made by ConnectionManager.createDatabase holds, as its password, the
            // protocol name its driver factory was registered under (ProtocolFactory).
            return REGISTRY.getDataSource(source.getConnectionString(), source.getPassword(), source.getUserName(), typeName, this.listeners);
        } else if (this.driver == null && this.bundleFactory != null) {
            // Built once, on the first information-schema open after a ProviderBase factory was
            // sent; listeners added later are not attached to it.
            this.driver = this.bundleFactory.createKeyBundle(source.getConnectionString(), source.getUserName(), source.getPassword(), "");
            this.driver.open();
            if (this.listeners != null) {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    Routine listener = (Routine)iterator.next();
                    this.driver.setObserver(listener);
                }
            }

            return this.driver;
        } else {
            // Without a factory, or once the driver exists, the source's own driver wins, and the
            // cached one, possibly null, is the fallback.
            return source.getDriver() != null ? source.getDriver() : this.driver;
        }
    }

    @Override
    public void send(String name, KeyBundleFactory factory) {
        // Matched ignoring case.
        if (StringUtil.equalsIgnoreCase("ProviderBase", name)) {
            this.bundleFactory = factory;
        } else {
            REGISTRY.registerDriver(name, factory);
        }

    }

    @Override
    public void close() throws Exception {
        REGISTRY.closeAll();
    }
}
