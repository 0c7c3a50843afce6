package app.config2

/**
 * 上报间隔时间参数
 */
data class IntervalTimeParams(
        /** 去中心化开关 */
        var decentralizedSwitch:Long = 0,
        /** 随机间隔时间 */
        var intervalRandom:Long = 0,
        /** 最大间隔时间 */
        var maxInterval:Long = 0,
        /** 离散时间1 */
        var discreteTime1:Long = 0,
        /** 离散时间2 */
        var discreteTime2:Long = 0

)
