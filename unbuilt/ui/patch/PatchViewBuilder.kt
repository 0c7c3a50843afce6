/*
 * Builds one view per cached patch item for the current view's data tag and a given ID, in list
 * order, each created by the factory from divViewCreator using the view's current state.
 */
package ui.patch

import android.view.View
import divview.DivContext
import divview.DivViewFactory
import divstate.DivStateUtils
import div.DivItem

open class PatchViewBuilder (private val divPatchCache: DivPatchCache,
                                            private val divViewCreator: v9.a_2<DivViewFactory>) {

    open fun buildPatchViews(
        context: DivContext,
        id: String,
    ): List<View>? {
        // A missing tag or ID returns null rather than an empty list.
        val patches = divPatchCache.getPatches(context.divView.dataTag, id) ?: return null
        val views = mutableListOf<View>()
        for (divItem in patches) {
            val view = divViewCreator.get().createView(
                    divItem,
                    context,
                    DivStateUtils.forStateId(context.divView.currentStateId)
                )
            views.add(view)
        }
        return views
    }
}
