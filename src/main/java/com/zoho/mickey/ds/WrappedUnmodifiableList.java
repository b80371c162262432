/*
 * Shows a backing list with the element at one position, newPos, replaced by a given value,
 * without copying or changing the backing list. Size and emptiness come straight from the backing
 * list. Element lookups, searches, array copies and both iterator kinds substitute value whenever
 * they reach newPos. The iterators reject remove, set and add through
 * Helper.modificationNotSupported, and later changes to the backing list show through.
 */
package com.zoho.mickey.ds;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

class WrappedUnmodifiableList<E> extends AbstractList<E> implements RandomAccess {

    private List<E> list;
    /**
     * Expected to lie within 0..size-1; toArray writes the array slot at this position directly,
     * so an index outside the array length throws ArrayIndexOutOfBoundsException there.
     */
    private int newPos;
    private E value;

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        // Goes through indexOf, so the substituted value is found and the backing element it hides
        // is not.
        return indexOf(o) >= 0;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private final Iterator<? extends E> i = list.iterator();
            // Counts elements already returned, to recognise newPos; for [a, b, c] with newPos 1
            // the iterator yields a, value, c.
            private int count = 0;

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public E next() {
                E element = i.next();
                element = count == newPos ? value : element;
                count++;
                return element;
            }

            @Override
            public void remove() {
                throw Helper.modificationNotSupported();
            }

        };
    }

    @Override
    public Object[] toArray() {
        Object[] array = list.toArray();
        // Overwrites the backing element in the fresh copy at newPos.
        array[newPos] = value;
        return array;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        T[] array = list.toArray(a);
        // Unchecked cast; if value's runtime type does not fit the array's component type, the
        // store throws ArrayStoreException.
        array[newPos] = (T) value;
        return array;
    }

    @Override
    public E get(int index) {
        return index == newPos ? value : list.get(index);
    }

    @Override
    public int indexOf(Object o) {
        int size = list.size();
        // Nulls are matched with ==null and others with o.equals, checking value at newPos and the
        // backing element elsewhere.
        if (o == null) {
            for (int i = 0; i < size; i++) {
                if (i == newPos) {
                    if (value == null) {
                        return i;
                    }
                }
                else {
                    if (list.get(i) == null) {
                        return i;
                    }
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (i == newPos) {
                    if (o.equals(value)) {
                        return i;
                    }
                } else {
                    if (o.equals(list.get(i))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        int size = list.size();
        if (o == null) {
            // Scans from the end, so for [x, y, x] with newPos 2 and value z, lastIndexOf(x) is 0
            // and lastIndexOf(z) is 2.
            for (int i = size - 1; i >= 0; i--) {
                if (i == newPos) {
                    if (value == null) {
                        return i;
                    }
                } else {
                    if (list.get(i) == null) {
                        return i;
                    }
                }
            }
        }
        else {
            for (int i = size - 1; i >= 0; i--) {
                if (i == newPos) {
                    if (o.equals(value)) {
                        return i;
                    }
                } else {
                    if (o.equals(list.get(i))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        // index may equal size so an iterator can start past the last element and walk backwards
        // with previous().
        if (index < 0 || index > list.size()) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return new Itr(index);
    }

    WrappedUnmodifiableList(List<E> list, int newPos, E value) {
        this.list = list;
        this.newPos = newPos;
        this.value = value;
    }

    private class Itr implements ListIterator<E> {


        private ListIterator<E> i;
        /**
         * Position of the element the next call to next() returns, kept in step with the backing
         * iterator's nextIndex.
         */
        private int count;

        private Itr(int index) {
            i = list.listIterator(index);
            count = index;
        }

        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public E next() {
            E element = i.next();
            // The comparison happens before count advances, because the element just read sits at
            // the old count.
            element = count == newPos ? value : element;
            count++;
            return element;
        }

        @Override
        public boolean hasPrevious() {
            return i.hasPrevious();
        }

        @Override
        public E previous() {
            E element = i.previous();
            // Decrementing first is needed because previous() returns the element at count-1;
            // starting at index 2 with newPos 1, previous() gives value.
            count--;
            element = count == newPos ? value : element;
            return element;
        }

        @Override
        public int nextIndex() {
            // Delegating is consistent with count, since substitution never changes positions.
            return i.nextIndex();
        }

        @Override
        public int previousIndex() {
            return i.previousIndex();
        }

        @Override
        public void remove() {
            throw Helper.modificationNotSupported();
        }

        @Override
        public void set(E e) {
            throw Helper.modificationNotSupported();
        }

        @Override
        public void add(E e) {
            throw Helper.modificationNotSupported();
        }

    }

}
