// Stand-in for the platform's client library (pridalia.ubsi.consumer.Context): requests go to services
// registered in this JVM by name, instead of to the platform's containers over the network.
package pridalia.ubsi.consumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

public class Context {

    public interface ResultNotify {
        void callback(int code, Object result);
    }

    public static class ResultException extends Exception {
        final int code;

        public ResultException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** a service of this JVM; what it puts in the tailer map goes back with the reply */
    public interface Service {
        Object serve(String entry, Object[] args, Map<String, Object> header, Map<String, Object> tailer) throws Exception;
    }

    public static class Logger {
        final org.slf4j.Logger logger;

        Logger(String name) {
            logger = LoggerFactory.getLogger(name);
        }

        public void error(String tips, Object data) {
            logger.error("{} -> {}", tips, data);
        }
    }

    /** result codes of this stand-in; a service's own ResultException keeps its code */
    public static final int NOT_FOUND = 404, TIMEOUT = 408, FAILED = 500;

    record Registered(int version, Service handler) {
    }

    static final Map<String, Registered> services = new ConcurrentHashMap<>();
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ubsi-request");
        thread.setDaemon(true);
        return thread;
    });

    public static void register(String service, int version, Service handler) {
        services.put(service, new Registered(version, handler));
    }

    public static Logger getLogger(String app, String name) {
        return new Logger(name + "." + app);
    }

    String service;
    String entry;
    Object[] args;
    Map<String, Object> header = new HashMap<>();
    Map<String, Object> tailer;
    int timeout;
    int minVersion;
    int maxVersion;

    /** the entry's name, then its arguments */
    public static Context request(String service, Object... entryThenArgs) {
        Context context = new Context();
        context.service = service;
        context.entry = (String) entryThenArgs[0];
        context.args = Arrays.copyOfRange(entryThenArgs, 1, entryThenArgs.length);
        return context;
    }

    /** seconds that the call may take, 0 for no limit */
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    /** the service's version must lie in min..max, 0 for no bound */
    public void setVersion(int min, int max) {
        minVersion = min;
        maxVersion = max;
    }

    public void setHeader(Map<String, Object> map) {
        header = map == null ? new HashMap<>() : new HashMap<>(map);
    }

    public void setHeader(String key, Object value) {
        header.put(key, value);
    }

    public Object getHeader(String key) {
        return header.get(key);
    }

    /** the tailer that the reply carried, or null */
    public Map<String, Object> getTailer() {
        return tailer;
    }

    public Object call() throws ResultException {
        Registered found = services.get(service);
        if (found == null || (minVersion > 0 && found.version() < minVersion) || (maxVersion > 0 && found.version() > maxVersion))
            throw new ResultException(NOT_FOUND, "service [" + service + "] not found");
        Map<String, Object> reply = new HashMap<>();
        Future<Object> future = executor.submit(() -> found.handler().serve(entry, args, header, reply));
        try {
            Object result = timeout > 0 ? future.get(timeout, TimeUnit.SECONDS) : future.get();
            tailer = reply.isEmpty() ? null : reply;
            return result;
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new ResultException(TIMEOUT, "request [" + service + "#" + entry + "] timeout");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ResultException)
                throw (ResultException) e.getCause();
            throw new ResultException(FAILED, e.getCause().toString());
        } catch (InterruptedException e) {
            throw new ResultException(FAILED, e.toString());
        }
    }

    /**
     * answers on another thread; a null notify means fire and forget
     * @param flag the gateway always passes false; this stand-in does not use it
     */
    public void callAsync(ResultNotify notify, boolean flag) {
        executor.execute(() -> {
            try {
                Object result = call();
                if (notify != null)
                    notify.callback(0, result);
            } catch (ResultException e) {
                if (notify != null)
                    notify.callback(e.getCode(), e.getMessage());
            }
        });
    }
}
