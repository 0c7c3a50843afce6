package app.util

import android.app.Activity
import app.screen.ScreenProperties
import app.screen.ScreenTrackable

// 屏幕名称：
//   Activity 实现了 ScreenTrackable → 使用其 screenName；
//   未实现 → 使用 activity.javaClass.name（类全名）。

/** 当前 Activity 的屏幕名称（见上注）。 */
fun Activity.name(): String =
    if (this is ScreenTrackable) screenName else javaClass.name

/** 当前 Activity 的屏幕属性；未实现 ScreenTrackable 返回 null。 */
fun Activity.screenProperties(): ScreenProperties? =
    (this as? ScreenTrackable)?.screenProperties
