/*
 * Maps a data type code to its primary upload host from remote config or its backup host from
 * defaults.
 */
package app.upload

import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigDefaults
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import config.DataType

/**
 * Helper for resolving target/backup upload domains.
 */
object UploadDomainResolver {
    /**
     * Any code other than BIZ or TECH yields an empty host.
     */
    fun getUploadDomain(dataType: Int, remoteConfigManager: RemoteConfigManager): String = when (dataType) {
        DataType.BIZ.code -> remoteConfigManager.getBizUploadHost()
        DataType.TECH.code -> remoteConfigManager.getTechUploadHost()
        else -> ""
    }

    /**
     * Backup hosts never read live remote config; unknown codes also give an empty string.
     */
    fun getBackupDomain(dataType: Int): String = when (dataType) {
        DataType.BIZ.code -> RemoteConfigDefaults.getBizBackupHost()
        DataType.TECH.code -> RemoteConfigDefaults.getTechBackupHost()
        else -> ""
    }
}
