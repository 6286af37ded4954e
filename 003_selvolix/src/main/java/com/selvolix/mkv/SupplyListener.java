package com.selvolix.mkv;

import java.util.Map;

/**
 * SupplyListener tracks changes done to a {@link MkvSupply}.
 */
public interface SupplyListener {

	enum ChangeType {
		ADD, REMOVE, UPDATE;

		public static ChangeType[] all()
		{
			// Returns a fresh array each call, so a caller's changes never affect later calls.
			return ChangeType.values().clone();
		}

		public static ChangeType parse(String name)
		{
			// The match is exact and case-sensitive. An unknown name throws
			// IllegalArgumentException, and null throws NullPointerException.
			return Enum.valueOf(ChangeType.class, name);
		}

		@Override
		public String toString()
		{
			// Returns the constant name so that parse(toString()) gives back the same value.
			return name();
		}
	}

    /**
     * Notifies the listener about a {@link MkvSupply} change that happened for the specified object.
     * @param object    the object involved in the change
     * @param supply    the supply
     * @param changes   the changed fields
     * @param ctype     the change type
     */
    void update(Subscribable object, MkvSupply supply, Map<String, Integer> changes, ChangeType ctype);

    /**
     * Notifies the listener about an object added to the {@link MkvSupply}.
     * @param object the added object
     */
    void add(Subscribable object);

    /**
     * Test if events are still pending for processing.
     */
    boolean hasPending();

    /**
     * Notifies the listener that pending events are to be flushed.
     */
    void flush();
}
