/*
 * Holds per-ID patch item lists for one tag, publicly readable but privately settable.
 */
package ui.patch

import div.DivItem

class TagPatches {

    var patchesById: Map<String, List<DivItem>>? = null
        private set
}
