/*
 * Adapts an item-based contentType function to index-based lookup over the items list.
 */
package snr.keikopos.feature.master

class BarangListIndexContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
