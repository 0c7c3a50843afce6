/*
 * Upload contract implemented by TrackUploadManager, which passes itself to its batch and realtime
 * uploaders at construction.
 */
package app.upload

import com.oplus.nearx.track.internal.record.TrackBean

/**
 * 埋点上传能力接口
 */
interface TrackUploader {
    fun uploadWithTrackBean(oneTrackBean: TrackBean)

    fun flushAll()

    fun flush(uploadType: Int, dataType: Int)

    fun flushWithTrackBean(trackBean: TrackBean)

    fun flushPending()

    fun flushChecked(eventCount: Int, uploadType: Int, dataType: Int)
}
