/*
 * Declares a one-way mapping from settings of type In to Out.
 */
package app.cloudconfig2

internal interface Transformer<in In, out Out> {

    fun apply(settings: In): Out
}
