package app.track

import java.io.Serializable

/**
 * Holder of a single int value.
 */
abstract class TrackTypeValue {
    /**
     * Instances are built only through of, so TrackTypeValueImpl remains the single concrete form.
     */
    abstract val value: Int
    private class TrackTypeValueImpl(override val value: Int) : TrackTypeValue(), Serializable {
        private companion object ValueImplHolder {
            /**
             * A fixed serialVersionUID keeps serialized values readable across rebuilds of the
             * class.
             */
            private const val serialVersionUID: Long = 0L
        }
    }

    companion object TrackTypeValueFactory {

        /**
         * Factory method of TrackTypeValue
         *
         * @param value Value that will be stored
         * @return TrackTypeValue
         */
        fun of(value: Int): TrackTypeValue {
            return TrackTypeValueImpl(value)
        }
    }
}
