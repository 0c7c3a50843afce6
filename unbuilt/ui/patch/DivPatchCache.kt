/*
 * Resolves patch item lists by DataTag and then by ID, returning null when the tag has no entry;
 * getEntry returns the whole per-tag record.
 */
package ui.patch

import datatag.DataTag
import div.DivItem

open class DivPatchCache() {

    private val cache = androidx.collection.a_2<DataTag, TagPatches>()

    open fun getEntry(
        tag: DataTag,
    ): TagPatches? {
        return cache.get(tag)
    }

    open fun getPatches(tag: DataTag, id: String): List<DivItem>? {
        val tagPatches = cache.get(tag) ?: return null

        return tagPatches.patchesById!!.get(id)
    }


}
