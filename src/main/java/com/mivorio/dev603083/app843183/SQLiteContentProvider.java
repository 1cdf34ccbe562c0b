/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, one value per thread.
 */
package com.mivorio.dev603083.app843183;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
