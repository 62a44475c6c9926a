package com.android.qwx.qxim.push;

import cn.jpush.android.service.JCommonService;

/**
 * JPush 后台服务
 */
public class JPushService extends JCommonService {
}
