/*
 * Reports a single integer count through getCount.
 */
package com.mivorio.dev430593.app578365;

public interface IntProvider<T> {
    int getCount();
}
