/*
 * Adapter that presents an MkvChain both as IMkvChain and as a raw java.util.List, forwarding
 * every call to the wrapped chain and keeping no state of its own. Indexes, bounds, exceptions and
 * return values are whatever MkvChain produces for the same call. Iterators, sublists and arrays
 * come back as the chain gives them, not wrapped. equals unwraps another MkvChainImpl, so wrappers
 * compare by their chains.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv_wrappers.IMkvChain;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@Keep
@KeepPublicClassMemberNames
public class MkvChainImpl implements IMkvChain, List {
	/**
	 * The only state, fixed at construction. A null chain is not rejected here, and every later
	 * call then fails with a NullPointerException.
	 */
	private final MkvChain chain;

	public MkvChainImpl(MkvChain chain) {
		this.chain = chain;
	}

	@Override
	public void add(int index, Object record) {
		chain.add(index, record);
	}

	@Override
	public boolean add(Object record) {
		return chain.add(record);
	}

	@Override
	public boolean addAll(Collection c) {
		return chain.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		return chain.addAll(index, c);
	}

	@Override
	public void clear() {
		chain.clear();
	}

	@Override
	public boolean contains(Object record) {
		return chain.contains(record);
	}

	@Override
	public boolean containsAll(Collection c) {
		return chain.containsAll(c);
	}

	@Override
	public void edit(boolean editMode) {
		chain.edit(editMode);
	}

	@Override
	public boolean equals(Object obj) {
		// Another wrapper is unwrapped first, so comparing against another wrapper depends on
		// MkvChain's equals. hashCode matches the chain's.
		if (obj instanceof MkvChainImpl) {
			// Only an MkvChainImpl is unwrapped. For a wrapper w around chain c, w.equals(c)
			// evaluates c.equals(c), while c.equals(w) is decided by MkvChain alone.
			obj = ((MkvChainImpl) obj).chain;
		}
		return chain.equals(obj);
	}

	@Override
	public Object get(int index) {
		return chain.get(index);
	}

	/**
	 * getErrorCode, getPublishTimeStamp and setErrorCode are final, so a subclass cannot change
	 * how error codes and timestamps are read or written.
	 */
	@Override
	final public byte getErrorCode() {
		return chain.getErrorCode();
	}

	@Override
	public String getFrom() {
		return chain.getFrom();
	}

	@Override
	public MkvObjectType getMkvObjectType() {
		return chain.getMkvObjectType();
	}

	@Override
	public String getName() {
		return chain.getName();
	}

	@Override
	public String getOrig() {
		return chain.getOrig();
	}

	@Override
	final public int getPublishTimeStamp() {
		return chain.getPublishTimeStamp();
	}

	@Override
	public String getType() {
		return chain.getType();
	}

	@Override
	public int hashCode() {
		return chain.hashCode();
	}

	@Override
	public int indexOf(Object record) {
		return chain.indexOf(record);
	}

	@Override
	public boolean isEmpty() {
		return chain.isEmpty();
	}

	@Override
	public boolean isLocal() {
		return chain.isLocal();
	}

	@Override
	public boolean isRemotelySubscribed() {
		return chain.isRemotelySubscribed();
	}

	@Override
	public boolean isSubscribed() {
		return chain.isSubscribed();
	}

	@Override
	public boolean isSubscribed(MkvChainListener lner) {
		return chain.isSubscribed(lner);
	}

	@Override
	public boolean isValid() {
		return chain.isValid();
	}

	@Override
	public Iterator iterator() {
		// Iteration order and behaviour under concurrent modification are those of the chain's own
		// iterator.
		return chain.iterator();
	}

	@Override
	public int lastIndexOf(Object record) {
		return chain.lastIndexOf(record);
	}

	@Override
	public ListIterator listIterator() {
		return chain.listIterator();
	}

	@Override
	public ListIterator listIterator(int index) {
		return chain.listIterator(index);
	}

	/**
	 * publish and unpublish pass the chain's exceptions through unchanged; the wrapper holds no
	 * state that would need undoing.
	 */
	@Override
	public void publish() throws MkvObjectNotLocalException, MkvException {
		chain.publish();
	}

	@Override
	public Object remove(int index) {
		return chain.remove(index);
	}

	@Override
	public boolean remove(Object record) {
		return chain.remove(record);
	}

	@Override
	public boolean removeAll(Collection c) {
		return chain.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection c) {
		return chain.retainAll(c);
	}

	@Override
	public Object set(int index, Object record) {
		return chain.set(index, record);
	}

	@Override
	final public void setErrorCode(byte errcode) {
		chain.setErrorCode(errcode);
	}

	@Override
	public int size() {
		return chain.size();
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		// The chain's own sublist is returned without being wrapped in an MkvChainImpl.
		return chain.subList(fromIndex, toIndex);
	}

	@Override
	public void subscribe(MkvChainListener listener)
			throws MkvObjectNotAvailableException, MkvConnectionException {
		// The listener goes straight to the chain, so isSubscribed(lner) and unsubscribe through
		// this wrapper see the same listener object.
		chain.subscribe(listener);
	}

	@Override
	public Object[] toArray() {
		return chain.toArray();
	}

	@Override
	public Object[] toArray(Object[] array) {
		return chain.toArray(array);
	}

	@Override
	public String toString() {
		// Forwarded as well, so logs show the chain's own text rather than a wrapper name.
		return chain.toString();
	}

	@Override
	public void unpublish() throws MkvObjectNotLocalException,
			MkvObjectNotAvailableException {
		chain.unpublish();
	}

	@Override
	public void unsubscribe(MkvChainListener listener)
			throws MkvObjectNotAvailableException, MkvConnectionException {
		chain.unsubscribe(listener);
	}
}
