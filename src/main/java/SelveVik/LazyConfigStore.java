/*
 * Sends each key to its own StorageAccess, which is created on first use from that key's
 * configuration string and cached in handlers for later calls. Keys absent from configs get no
 * handler, so reads return null and writes and removals do nothing.
 */
package SelveVik;

import java.util.HashMap;

public class LazyConfigStore implements StorageAccess {

    /**
     * Static, so every instance shares one lock and handler creation for any id is serialized
     * across them.
     */
    private static final Object LOCK = new Object();

    private ConnectionView context;
    private TokenStoreFactory factory = new TokenStoreFactory();
    private HashMap<String, String> configs;
    private HashMap<String, StorageAccess> handlers = new HashMap<>();


    public LazyConfigStore(ConnectionView context, HashMap<String, String> configs) {
        this.context = context;
        this.configs = configs;
    }


    private StorageAccess getHandler(String id) throws Exception {

        // Fast path without locking; the recheck under LOCK keeps two threads from each creating a
        // handler for the same id.
        if (handlers.containsKey(id))
            return handlers.get(id);

        synchronized (LOCK) {

            // Recheck after synchronize
            if (handlers.containsKey(id))
                return handlers.get(id);

            // A null here makes readValue return null and the write methods skip silently.
            if (!configs.containsKey(id))
                return null;

            StorageAccess localStore = factory.createTokenStore(context, id, configs.get(id));
            handlers.put(id, localStore);
            return localStore;
        }
    }

    @Override
    public boolean exists(String key) throws Exception {
        // Answers from configs alone, so no handler is created by this check.
        return configs.containsKey(key);
    }


    @Override
    public String readValue(String key) throws Exception {
        StorageAccess handler = getHandler(key);
        if (handler != null)
            return handler.readValue(key);

        return null;
    }

    @Override
    public void writeValue(String key, String value) throws Exception {
        StorageAccess handler = getHandler(key);
        if (handler != null)
            handler.writeValue(key, value);
    }

    @Override
    public void writeInt(String key, int value) throws Exception {
        StorageAccess handler = getHandler(key);
        if (handler != null)
            handler.writeInt(key, value);
    }

    @Override
    public void removeValue(String key) throws Exception {
        StorageAccess handler = getHandler(key);
        if (handler != null)
            handler.removeValue(key);
    }

}
