/*
 * Adapts an item-based key function to index-based lookup over items.
 */
package snr.keikopos.feature.master

class BarangListIndexKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
