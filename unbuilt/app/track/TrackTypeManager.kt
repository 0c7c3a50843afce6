/*
 * Builds a bit mask of enabled track types, one bit per entry of trackTypes, and renders it as a
 * fixed-width binary string. Bits of entries named by a system setting come from Settings.Global
 * or Settings.System. Bits in the stored user-init mask are then masked out of that system value,
 * and the stored user value is ORed in. initDefaults must run first so the width is known;
 * checkTrackType caches the system part, while getTrackType re-reads it on each call.
 */
package app.track

import android.content.ContentResolver
import android.provider.Settings
import android.text.TextUtils
import app.context.AppContext
import app.preference.PreferenceHelper
import app.track.model.TrackTypeBean
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Resolves the enabled track types from system settings and user preferences.
 */
internal class TrackTypeManager {
    /**
     * All state lives in this companion, so every caller shares one set of cached masks.
     */
    companion object TrackTypeHelper {
        /**
         * Applies one system setting value to the accumulated track type bits.
         */
        private fun combineTrackType(property: Int, decimal: Int,
                                     trackType: Int): Int {
            // A missing or unreadable setting reads as -3 and counts as on, like 1, while 0 clears
            // the bit; any other value returns 0 instead of the accumulated mask. Example: decimal
            // 6, trackType 4, property 0 gives 6 & ~4 = 2.
            when (property) {
                0 -> return decimal and trackType.inv()
                -3, 1 -> return decimal or trackType
                else -> {
                }
            }
            return 0
        }

        /**
         * Pads with leading zeros to one digit per track type, so "1" becomes "001" when
         * maxBinaryFigures is 3. Before initDefaults sets the width it is 0 and strings come back
         * unpadded; longer strings are never trimmed.
         */
        private fun padToMaxFigures(binary: String): String {
            if (binary.length >= maxBinaryFigures) {
                return binary
            }
            val promptStringBuffer = StringBuffer(binary)
            while (promptStringBuffer.length < maxBinaryFigures) {
                promptStringBuffer.insert(0, "0")
            }
            LogHelper.getLogger().debug("TrackTypeHelper",
                    "appendTrackTypeToMaxFigures : $promptStringBuffer")
            return promptStringBuffer.toString()
        }

        /**
         * Returns -3 for an empty name, when neither table holds the key, or when a lookup throws;
         * Settings.System is consulted only if Settings.Global gave -3.
         */
        private fun readSystemProperty(systemProperty: String?): Int {
            var property = -3
            if (TextUtils.isEmpty(systemProperty)) {
                return property
            }
            var target: ContentResolver? = null
            try {
                target = AppContext.getContext().contentResolver
                property = Settings.Global.getInt(target, systemProperty,
                        -3)
                if (property == -3) {
                    property = Settings.System.getInt(target, systemProperty,
                            -3)
                }
            } catch (e: Exception) {
                LogHelper.getLogger().error("TrackTypeHelper", e.toString())
            }
            return property
        }

        /**
         * Recomputed on every access from 0, folding in each setting-backed entry in array order.
         * Example with settings 1 for bit 2 and 0 for bit 4: 0 | 2 = 2, then 2 & ~4 = 2.
         */
        private val systemTrackTypeDecimal: Int
            get() {
                var trackTypeDecimal = 0
                for (trackType in trackTypes) {
                    if (trackType.systemProperty.isNotEmpty()) {
                        val property = readSystemProperty(
                                trackType.systemProperty)
                        LogHelper.getLogger().debug("TrackTypeHelper",
                                "getSystemTrackTypeDecimalRealTime " + "systemProperty=[" + trackType.systemProperty + "]" + " trackType=[" + trackType.trackType + "]" + " property=[" + property + "]")
                        trackTypeDecimal = combineTrackType(property, trackTypeDecimal,
                                trackType.trackType)
                    }
                    LogHelper.getLogger().debug("TrackTypeHelper",
                            "getSystemTrackTypeDecimalRealTime trackTypeDecimal=[" +
                                    trackTypeDecimal + "]")
                }
                LogHelper.getLogger().debug("TrackTypeHelper",
                        "getSystemTrackTypeDecimalRealTime trackTypeDecimal is " +
                                trackTypeDecimal)
                return trackTypeDecimal
            }

        /**
         * System bits the user has initialised are replaced by the user's stored bits: with system
         * 6, user-init mask 1 and user value 0, (6 & ~1) | 0 = 6, giving "110". The result is also
         * stored in trackTypeBinary.
         */
        private val realTimeTrackTypeBinary: String
            get() {
                val systemDecimal = systemTrackTypeDecimal
                val userDecimal = userDecimalTrackType
                val userHasInitTrackType = userInitTrackType
                val binary = Integer.toBinaryString(
                        systemDecimal and userHasInitTrackType.inv() or userDecimal)
                trackTypeBinary = padToMaxFigures(binary)
                LogHelper.getLogger().debug("TrackTypeHelper",
                        "getTrackTypeBinary trackTypeBinary[" + trackTypeBinary +
                                "]")
                return trackTypeBinary
            }

        /**
         * Read from preferences only while the cached value is -1; the default is the OR of the
         * entries without a system setting, which is 1 with the current array.
         */
        private val userInitTrackType: Int
            get() {
                if (userHasInitTrackType == -1) {
                    var initTrackTypeDecimal = 0
                    for (trackType in trackTypes) {
                        if (trackType.systemProperty.isEmpty()) {
                            initTrackTypeDecimal = initTrackTypeDecimal or trackType.trackType
                        }
                    }
                    userHasInitTrackType = PreferenceHelper.getInstance().getInt(
                            "TRACK_TYPES_USER_HAS_INIT",
                            initTrackTypeDecimal)
                }
                return userHasInitTrackType
            }

        /**
         * Unlike userInitTrackType this reads preferences on every access; its default is likewise
         * the mask of entries without a system setting, 1 here.
         */
        private val userDecimalTrackType: Int
            get() {
                var trackTypeDecimal = 0
                for (trackType in trackTypes) {
                    if (trackType.systemProperty.isEmpty()) {
                        trackTypeDecimal = trackTypeDecimal or trackType.trackType
                    }
                }
                userTrackTypeDecimal = PreferenceHelper.getInstance().getInt(
                        "TRACK_TYPES_USER_DECIMAL", trackTypeDecimal)
                return userTrackTypeDecimal
            }

        /**
         * Sets defaultTrackType to the OR of every bit, 7 with the three entries, and the binary
         * width to the entry count, 3.
         */
        private fun initTrackTypeDefaultParams() {
            val binary = StringBuffer()
            var trackTypeDecimalDefault = 0
            for (trackType in trackTypes) {
                binary.append("1")
                trackTypeDecimalDefault = trackTypeDecimalDefault or
                        trackType.trackType
            }
            defaultTrackType = trackTypeDecimalDefault
            maxBinaryFigures = trackTypes.size
            LogHelper.getLogger().debug("TrackTypeHelper",
                    "initTrackTypeDefaultParams " + "TRACK_TYPES_DECIMAL_DEFAULT[" +
                            defaultTrackType + "], " + "TRACK_TYPES_MAX_BINARY_FIGURES[" +
                            maxBinaryFigures + "]")
        }

        private val isOsVersion11_3: Boolean
            get() = osCheck.value

        private fun setTrackTypeBinary(newValue: String) {
            trackTypeBinary = newValue
        }

        fun initDefaults() {
            initTrackTypeDefaultParams()
        }

        /**
         * Where the OS check holds, system settings are re-read on each call; elsewhere only the
         * first call reads them and later calls reuse systemTrackType. The combine step matches
         * realTimeTrackTypeBinary but uses that cached system value.
         */
        fun checkTrackType() {
            if (isOsVersion11_3) {
                systemTrackType = systemTrackTypeDecimal
            } else if (initialFlag.get()) {
                systemTrackType = systemTrackTypeDecimal
                initialFlag.set(false)
            }
            LogHelper.getLogger().debug("TrackTypeHelper",
                    "checkTrackType systemTrackType[" +
                            systemTrackType + "]")
            val userDecimalTrackType = userDecimalTrackType
            val trackType = userInitTrackType
            val newValue = Integer.toBinaryString(
                    userDecimalTrackType or (trackType.inv() and systemTrackType))
            val promptStringBuffer = padToMaxFigures(newValue)
            setTrackTypeBinary(promptStringBuffer)
            LogHelper.getLogger().debug("TrackTypeHelper",
                    "checkTrackType trackTypeBinary[" +
                            trackTypeBinary + "]")
        }

        fun getTrackType(): String {
            return realTimeTrackTypeBinary
        }

        /**
         * The string must have one digit per entry, else an empty list is returned. The rightmost
         * digit maps to trackTypes[0], so "101" yields [1, 4].
         */
        fun parseTrackTypeList(base: String): MutableList<Int> {
            val list = ArrayList<Int>()
            if (base.length != trackTypes.size) {
                LogHelper.getLogger().debug("TrackTypeHelper",
                        "parasTrackTypeList() sp binary " +
                                "length not match trackTypeArray size")
                return list
            }
            for (j in base.length - 1 downTo 0) {
                val trackType = trackTypes[base.length - 1 - j]
                if (base.substring(j, j + 1) == "1") {
                    list.add(trackType.trackType)
                }
            }
            LogHelper.getLogger().debug("TrackTypeHelper",
                    "parasTrackTypeList() trackTypes=$list")
            return list
        }

        var defaultTrackType: Int = 0
        var maxBinaryFigures: Int = 0
        /**
         * Starts true so the first checkTrackType reads system settings even when the OS check
         * fails.
         */
        private val initialFlag = AtomicBoolean(true)
        /**
         * Each entry's bit is its value; entries with an empty systemProperty are user-controlled,
         * the others are read from settings under that name.
         */
        private val trackTypes = arrayOf(TrackTypeBean(1),
                TrackTypeBean(2, "oplus_customize_cta_user_experience"),
                TrackTypeBean(4, "oplus_customize_system_stable_plan_switch"))

        private var trackTypeBinary: String = ""
        /**
         * Stays -1 until checkTrackType first stores the system mask.
         */
        private var systemTrackType = -1
        private var userTrackTypeDecimal = -1
        /**
         * -1 marks the user-init mask as not yet read from preferences.
         */
        private var userHasInitTrackType = -1
        /**
         * PUBLICATION lets racing threads each run the check, but all then see the first stored
         * result.
         */
        private val osCheck = lazy(LazyThreadSafetyMode.PUBLICATION) { DeviceInfo.isOsVersion11_3() }
    }
}
