package spry.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Makes model objects from a text spec; a store such as a DAO may set the function that makes them.
 */
public class ModelClassFactory<T> {
    private static final Map<Class<?>, ModelClassFactory<?>> factories = new ConcurrentHashMap<>();
    private volatile Function<String, T> createFunc;

    @SuppressWarnings("unchecked")
    public static <T> ModelClassFactory<T> getFactory(Class<T> type) {
        return (ModelClassFactory<T>) factories.computeIfAbsent(type, t -> new ModelClassFactory<T>());
    }

    public void setCreateFunc(Function<String, T> createFunc) {
        this.createFunc = createFunc;
    }

    /**
     * @return the object made by the function set, or by byDefault when none is set
     */
    public T create(String spec, Function<String, T> byDefault) {
        Function<String, T> f = createFunc;
        return (f == null ? byDefault : f).apply(spec);
    }
}
