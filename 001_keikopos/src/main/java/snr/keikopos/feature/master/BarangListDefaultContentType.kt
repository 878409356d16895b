/*
 * Content-type function that ignores its argument and always returns null.
 */
package snr.keikopos.feature.master

/**
 * @return null
 */
object BarangListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
