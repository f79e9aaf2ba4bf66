/*
 * Stand-in for the Paper API: org.bukkit.persistence.PersistentDataType, how a value is kept in a
 * PersistentDataContainer (as its primitive form).
 */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    /** A type kept as it is. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        public Class<T> getPrimitiveType() { return type; }
        public T toPrimitive(T complex) { return complex; }
        public T fromPrimitive(T primitive) { return primitive; }
    }
}
