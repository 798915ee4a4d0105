package router;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's one registry of providers, looked up by their route interface. */
public class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public <T> void register(Class<T> route, T provider) {
        providers.put(route, provider);
    }

    public <T> T getProvider(Class<T> route) {
        return route.cast(providers.get(route));
    }
}
