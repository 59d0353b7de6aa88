/*
 * Abstract ContentProvider base that keeps one Boolean transaction flag per thread.
 */
package com.prisanix.ad3iyakhatm;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
