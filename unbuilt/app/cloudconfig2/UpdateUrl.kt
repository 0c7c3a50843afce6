package app.cloudconfig2

/** 获取网络请求url */
internal fun Region.checkUpdateUrl() = "${this.areaUrl}/v2/checkUpdate"
