package io.github.obdania.network.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {
    /**
     * Copies into a new ArrayList. Null input gives an empty list, never null.
     */
    public static <T> ArrayList<T> convertArraysListDirect(List<T> inList) {
        if (inList == null) {
            return new ArrayList<>(0);
        }
        int insSize = inList.size();
        ArrayList<T> outList = new ArrayList<>(insSize);
        for (int i = 0; i < insSize; i++) {
            outList.add(inList.get(i));
        }
        return outList;
    }

    public static boolean isArraysArrayList(List<?> instance) {
        // assuming java.util.Arrays$ArrayList package doesn't change.
        return "java.util.Arrays$ArrayList".equals(instance.getClass().getName());
    }

    /****
     * if the list is the result of Arrays.asList(), return a removable list.
     * @param inList the list need to check.
     * @return a removable list.
     */
    public static List<InetAddress> toRemovableList(List<InetAddress> inList) {
        // Lists from Arrays.asList are fixed-size and reject remove, so only those are copied.
        // Empty lists are returned unchanged even when fixed-size.
        if (inList.size() == 0 || !isArraysArrayList(inList)) {
            return inList;
        }
        return convertArraysListDirect(inList);
    }
}
