/*
 * Pairs an integer track type with a system property string that defaults to empty.
 */
package app.track.model

data class TrackTypeBean(val trackType: Int, val systemProperty: String = "")
