package com.zoho.mickey.ds;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Read-only view of several lists one after the other. The lists are not copied, so later changes
 * to them show through. A 0-based index is resolved by walking the lists and subtracting each
 * one's size, as FlatZippedLiteRecord does with 1-based column indexes. equals and hashCode follow
 * the List contract.
 */
class FlatZippedUnmodifiableList<E> extends AbstractList<E> implements RandomAccess {

	private List<E>[] lists;

	@SafeVarargs
	FlatZippedUnmodifiableList(List<E>... lists) {
		this.lists = lists;
	}

	@Override
	public int size() {
		int size = 0;
		for (List<E> list : lists) {
			size += list.size();
		}
		return size;
	}

	/**
	 * With lists of 2 and 3 elements, index 3 is past the first list (3 >= 2), becomes 3 - 2 = 1,
	 * and is read as element 1 of the second list.
	 */
	@Override
	public E get(int index) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
		int newIndex = index;
		for (List<E> list : lists) {
			if (newIndex < list.size()) {
				return list.get(newIndex);
			}
			newIndex -= list.size();
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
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
