/*
 * A two-callback contract that signals start and stop to implementers.
 */
package ui.patch

interface PatchListener {
    fun onStart()
    fun onStop()
}
