package app.storage

/**
 * Keeps auth materials in memory, keyed by deviceRef. get finds the entry that owns a tx id,
 * peek and remove go by deviceRef; lookups never consume an entry.
 */
class InMemoryStorage : EntryStore {
    private val entries = LinkedHashMap<String, AuthMaterial>()

    @Synchronized
    override fun clear() = entries.clear()

    @Synchronized
    override fun remove(key: String) {
        entries.remove(key)
    }

    @Synchronized
    override fun insertAll(entries: List<AuthMaterial>) {
        entries.forEach { this.entries[it.deviceRef] = it }
    }

    @Synchronized
    override fun replaceAll(entries: List<AuthMaterial>) {
        clear()
        insertAll(entries)
    }

    @Synchronized
    override fun get(key: String): AuthMaterial? = entries.values.firstOrNull { key in it.txIds.values }

    @Synchronized
    override fun peek(key: String): AuthMaterial? = entries[key]

    @Synchronized
    override fun isEmpty(): Boolean = entries.isEmpty()
}
