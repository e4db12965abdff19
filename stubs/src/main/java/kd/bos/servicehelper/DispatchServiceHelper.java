// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Calls a service object registered under "app/service" by method name. */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    public static void register(String app, String service, Object impl) {
        SERVICES.put(app + "/" + service, impl);
    }

    /**
     * cloud is ignored here; the platform also uses it to find the service.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(app + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("service not found: " + app + "/" + service);
        }
        try {
            for (Method m : impl.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(impl, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
        throw new IllegalStateException("method not found: " + service + "." + method);
    }
}
