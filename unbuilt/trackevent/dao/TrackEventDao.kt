package trackevent.dao

import event.TrackEventBase

/** 从 Track 事件库中查询事件接口 */
interface TrackEventDao {
    /**
     * 往 Track 事件库中插入事件列表
     *
     * @param data 事件列表
     * @return 插入的事件条数 | 错误码
     */
    fun insert(data: List<out TrackEventBase>): Int

    /**
     * 查询对应事件条数
     *
     * @param dataType 事件类别
     * @param clazz 事件所属表
     * @return 事件记录条目
     */
    fun count(dataType: Int, clazz: Class<out TrackEventBase>): Int

    /**
     * 删除 Track 事件库中事件
     *
     * @param data 事件
     * @return 删除的事件条数
     */
    fun delete(data: List<out TrackEventBase>): Int

    /**
     * 查询对应表中事件
     *
     * @param startIndex 事件起始_id
     * @param limit 查询事件上限
     * @param dataType 事件类别
     * @param clazz 事件所属表
     * @return 事件列表
     */
    fun query(
        startIndex: Long,
        limit: Int,
        dataType: Int,
        clazz: Class<out TrackEventBase>
    ): List<TrackEventBase>?

}
