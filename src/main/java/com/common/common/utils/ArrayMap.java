/*
 * Implements a Map as an ArrayList of key-value entries, keeping insertion order and finding keys
 * by linear scan. Only put and entrySet are overridden. get, remove, containsKey and the rest come
 * from AbstractMap, which walks the live entry-set view over the list, so each lookup costs time
 * proportional to size.
 */
package com.common.common.utils;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@Keep
public class ArrayMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
    private static final long serialVersionUID = 4638018125560214478L;
    /**
     * Holds the entries in insertion order; put keeps at most one entry per key by updating in
     * place.
     */
    private ArrayList<Entry> list;
    /**
     * Cached view created on the first entrySet call; it holds no data of its own, which is why
     * serialization leaves it out.
     */
    private Set<Entry> entries = null;
    
    static class Entry implements Map.Entry<Object, Object>, Serializable {
        private static final long serialVersionUID = -5102537653979829284L;
        protected Object key;
        protected Object value;
        
        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
        
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
            return (key == null ? entry.getKey() == null : key.equals(entry
                    .getKey()))
                    && (value == null ? entry.getValue() == null : value
                    .equals(entry.getValue()));
        }
        
        @Override
        public Object getKey() {
            return key;
        }
        
        @Override
        public Object getValue() {
            return value;
        }
        
        /**
         * Key hash XOR value hash, with null counting as 0, consistent with equals so these
         * entries compare correctly with other Map.Entry types in hash sets.
         */
        @Override
        public int hashCode() {
            return (key == null ? 0 : key.hashCode())
                    ^ (value == null ? 0 : value.hashCode());
        }
        
        @Override
        public Object setValue(Object object) {
            Object oldValue = value;
            value = object;
            return oldValue;
        }
        
        @Override
        public String toString() {
            return key + "=" + value;
        }
    }


    public ArrayMap() {
        list = new ArrayList<Entry>();
    }

    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // Clears the cached view; entrySet rebuilds it over the deserialized list on demand.
        entries = null;
        stream.defaultReadObject();
    }

    private void writeObject(java.io.ObjectOutputStream stream)
            throws IOException {
        Set<Entry> _entries = entries;
        // Temporarily null out the entries member field in order to stop it (and
        // all
        // of its members) from being serialized.
        entries = null;
        try {
            stream.defaultWriteObject();
        } finally {
            entries = _entries;
        }
    }

    @Override
    public Object clone() {
        // Copies through the Map constructor, so the clone gets its own list and Entry objects
        // while sharing the key and value objects.
        return new ArrayMap<K, V>(this);
    }

    @Override
    public Set entrySet() {
        if (entries == null) {
            // The view writes through: clear empties the list, and removing via its iterator
            // removes from the list.
            entries = new AbstractSet() {
                @Override
                public void clear() {
                    list.clear();
                }

                @Override
                public Iterator iterator() {
                    return list.iterator();
                }

                @Override
                public int size() {
                    return list.size();
                }
            };
        }
        return entries;
    }

    @Override
    public V put(K key, V value) {
        // Both loops leave i equal to size when no match is found, which selects the append
        // branch; with an empty list entry stays null but is never read. Example: put("a", 2) over
        // [a=1] returns 1 and leaves [a=2].
        int i;
        int size = list.size();

        Entry entry = null;
        if (key == null) {
            for (i = 0; i < size; i++) {
                entry = list.get(i);
                if (entry.getKey() == null) {
                    break;
                }
            }
        } else {
            for (i = 0; i < size; i++) {
                entry = list.get(i);
                if (key.equals(entry.getKey())) {
                    break;
                }
            }
        }
        V result = null;
        if (i < size) {
            result = (V) entry.getValue();
            entry.setValue(value);
        } else {
            list.add(new Entry(key, value));
        }
        return result;
    }

    public ArrayMap(Map map) {
        list = new ArrayList<Entry>();
        putAll(map);
    }

    /**
     * The capacity only presizes the backing list; the map starts empty.
     */
    public ArrayMap(int capacity) {
        list = new ArrayList<Entry>(capacity);
    }

}
