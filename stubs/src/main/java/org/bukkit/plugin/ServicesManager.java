// Stand-in for the Paper server API: services such as Vault's economy, registered by one plug-in for others.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new ConcurrentHashMap<>();

    /**
     * The provider with the highest priority wins; an equal one replaces the earlier.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.merge(service, new RegisteredServiceProvider<>(provider, priority),
                (old, added) -> added.getPriority().compareTo(old.getPriority()) >= 0 ? added : old);
    }

    /**
     * Null when nothing is registered for the service.
     */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
