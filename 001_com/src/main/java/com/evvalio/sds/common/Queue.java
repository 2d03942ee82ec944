/*
 * Declares a serializable queue contract over untyped objects, where remove signals emptiness with
 * NoSuchElementException.
 */
package com.evvalio.sds.common;

import java.io.Serializable;
import java.util.NoSuchElementException;

public interface Queue extends Serializable
{
    int size();

    boolean isEmpty();

    void add(Object e);

    Object remove() throws NoSuchElementException;

    void clear();
}
