package one.shade.app.control;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Event bus. This object contains the list of all subscribers to each
 * {@link ModelChange} and will broadcast to each subscriber their respective
 * events.
 * 
 * 
 * The map is thread-safe, and the inner collections are copy-on-write sets.
 * 
 * 
 * 
 */
public class EventBus {
    /**
     * One listener set per change type. A type that no one has subscribed to has no entry.
     */
    final Map<ModelChange, Collection<IModelListener>> subscribers;

    public EventBus() {
        subscribers = new ConcurrentHashMap<>();
    }

    public void subscribe(ModelChange type, IModelListener cb) {
        Collection<IModelListener> changeTypeSubscribers = subscribers.get(type);
        // The set for a type is created on its first subscribe.
        if (changeTypeSubscribers == null) {
            changeTypeSubscribers = new CopyOnWriteArraySet<>();
            subscribers.put(type, changeTypeSubscribers);
        }
        // Set semantics: adding the same callback twice registers it once.
        changeTypeSubscribers.add(cb);
    }

    public void publish(ModelChange type, Object data, EventOrigin origin) {
        Collection<IModelListener> changeTypeSubscribers = subscribers.get(type);
        if (changeTypeSubscribers != null) {
            // Copy-on-write iteration lets a callback subscribe or unsubscribe during publish
            // without a ConcurrentModificationException. Callbacks run in insertion order.
            for (IModelListener callback : changeTypeSubscribers)
                callback.handleEvent(type, data, origin);
        }
    }

    public void unsubscribe(ModelChange type, IModelListener cb) {
        Collection<IModelListener> changeTypeSubscribers = subscribers.get(type);
        if (changeTypeSubscribers != null)
            changeTypeSubscribers.remove(cb);
    }

    /**
     * Drops every subscription for every type.
     */
    public void reset() {
        subscribers.clear();
    }
}
