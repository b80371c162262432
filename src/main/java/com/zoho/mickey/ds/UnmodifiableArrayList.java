package com.zoho.mickey.ds;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Read-only list view of an array. The array is not copied, so callers hand over an array that
 * nothing else changes. equals and hashCode follow the List contract.
 */
class UnmodifiableArrayList<E> extends AbstractList<E> implements RandomAccess {

	private E[] array;

	UnmodifiableArrayList(E[] array) {
		this.array = array;
	}

	@Override
	public int size() {
		return array.length;
	}

	@Override
	public E get(int index) {
		return array[index];
	}

	/**
	 * AbstractList routes every other mutator, and those of its iterators, through these three.
	 */
	@Override
	public E set(int index, E element) {
		throw Helper.modificationNotSupported();
	}

	@Override
	public void add(int index, E element) {
		throw Helper.modificationNotSupported();
	}

	@Override
	public E remove(int index) {
		throw Helper.modificationNotSupported();
	}

}
