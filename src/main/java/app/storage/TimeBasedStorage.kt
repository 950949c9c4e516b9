package app.storage

import android.content.Context

/**
 * Time-based entry store. Entries live in memory only: they are tied to the last token hash,
 * which is itself not persisted, so anything stored across restarts would be wiped on first read.
 */
class TimeBasedStorage(context: Context) : EntryStore by InMemoryStorage()
