// Stand-in of the form platform (host), written for this project.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Calls the default implementation of an extension point and those registered under its key. */
public class PluginProxy<T> {

    private static final Map<String, List<Object>> REGISTERED = new HashMap<>();
    private final List<T> plugins = new ArrayList<>();

    public static void register(String key, Object impl) {
        REGISTERED.computeIfAbsent(key, k -> new ArrayList<>()).add(impl);
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String key, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        proxy.plugins.add(defaultImpl);
        for (Object impl : REGISTERED.getOrDefault(key, List.of())) {
            proxy.plugins.add(type.cast(impl));
        }
        return proxy;
    }

    public void callAfter(Consumer<T> call) {
        for (T plugin : plugins) {
            call.accept(plugin);
        }
    }
}
