/*
 * Extends JCommonService unchanged, giving the app its own JPush service class.
 */
package net.zenvevan.ifamily.push;

import cn.jpush.android.service.JCommonService;

public class MyJPushService extends JCommonService {

}
