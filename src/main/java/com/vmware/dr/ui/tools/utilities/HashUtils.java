/*
 * Hashing and equality helpers that compare arrays by content. An array is viewed as a List
 * through HelperList, so AbstractList's element-wise equals and hashCode apply. getHashCode folds
 * its arguments with the multiply-by-31 scheme.
 */
package com.vmware.dr.ui.tools.utilities;

import java.lang.reflect.Array;
import java.util.AbstractList;

public class HashUtils {
    
    public static class HelperList<T> extends AbstractList<T> {

        final Object _array;
        final int _len;
        
        HelperList(Object array) {
            if (array == null) {
                throw new IllegalArgumentException("array is null");
            }
            if (!array.getClass().isArray()) {
                throw new IllegalArgumentException(array.getClass() + " is not an array.");
            }
            _array = array;
            _len  = Array.getLength(_array);            
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get(int index) {
            // Array.get boxes primitives, so int arrays {1,2} and {1,2} are equal, but an int
            // array and a long array never are, since Integer and Long differ. Only the outer
            // level is compared by content: nested arrays are compared by identity.
            return (T) Array.get(_array, index);
        }
        
        @Override
        public int size() {
            return _len;
        }
        
    }

    private static int PRIME = 31;
    private static int NULL_HASH = 0;
    
    /**
     * Example: getHashCode("a", null) gives (1*31 + 97)*31 + 0 = 3968. With no arguments the
     * result is 1, and large sums wrap around in int arithmetic.
     */
    public static int getHashCode(Object... members) {
        int result = 1;
        for(Object m : members) {
            result *= PRIME;
            result += (m==null) ? NULL_HASH : getHash(m);
        }
        return result;
    }
    
    public static <T> boolean areEqual(T first, T second) {
        if (first == second) {
            return true;
        }
        if (first == null) {
            return second == null;
        }
        // An array is never equal to a non-array.
        if (first.getClass().isArray()) {
            if (second!=null && second.getClass().isArray()) {
                return new HelperList<Object>(first).equals(new HelperList<Object>(second));                
            }
            return false;
        }
        
        return first.equals(second);
    }
    
    private static int getHash(Object o) {
        if (o.getClass().isArray()) {
            return new HelperList<Object>(o).hashCode();
        }
        return o.hashCode();
    }
}
