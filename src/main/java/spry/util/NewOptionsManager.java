package spry.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Named options with defaults, kept in the user preferences so that they last across starts.
 */
public class NewOptionsManager {
    private static final NewOptionsManager instance = new NewOptionsManager();
    private final Preferences prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
    private final Map<String, Object> defaults = new ConcurrentSkipListMap<>();
    private final List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();

    public static NewOptionsManager getInstance() {
        return instance;
    }

    /**
     * Declares an option and its default value; a value already stored is kept.
     */
    public void createOption(String name, Object defaultValue, String category) {
        defaults.putIfAbsent(name, defaultValue);
    }

    /**
     * @return the stored value (a Boolean for Boolean options), else the default, else null
     */
    public Object getOption(String name) {
        Object def = defaults.get(name);
        String stored = prefs.get(name, null);
        if (stored == null) {
            return def;
        }
        return def instanceof Boolean ? Boolean.valueOf(stored) : stored;
    }

    public void setOption(String name, Object value) {
        prefs.put(name, String.valueOf(value));
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            Logger.getLogger("spry.util").warning(e.toString());
        }
        listeners.forEach(l -> l.accept(name, value));
    }

    public boolean optionIsTrue(String name) {
        return Boolean.parseBoolean(String.valueOf(getOption(name)));
    }

    /**
     * @return the declared options and their current values, by name
     */
    public Map<String, Object> getOptions() {
        Map<String, Object> values = new ConcurrentSkipListMap<>();
        defaults.keySet().forEach(name -> values.put(name, getOption(name)));
        return values;
    }

    /**
     * The listener is told the name and new value of every option that is set.
     */
    public void addListener(BiConsumer<String, Object> listener) {
        listeners.add(listener);
    }
}
