/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag in a ThreadLocal.
 */
package com.mivorio.dev430593.app578365;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
