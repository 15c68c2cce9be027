/*
 * Abstract base for an SQLite-backed ContentProvider, holding a per-thread transaction flag.
 */
package com.mivorio.dev531981.app502656;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
