/*
 * Counter-mode entry store that delegates every EntryStore call and defaults to an InMemoryStorage
 * backing.
 */
package app.storage

class CounterStorage(
    private val storage: EntryStore
) : EntryStore by storage {
    constructor() : this(InMemoryStorage())
}
