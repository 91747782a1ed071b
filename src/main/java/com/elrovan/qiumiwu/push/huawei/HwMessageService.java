/*
 * Receives HMS push callbacks: incoming messages are only logged, and each non-empty new token is
 * broadcast inside this app as the "token" extra of the TOKEN action.
 */
package com.elrovan.qiumiwu.push.huawei;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * 华为推送消息的回调服务
 *
 */
public class HwMessageService extends HmsMessageService {

    /**
     * One intent is reused for every broadcast; putExtra replaces the previous token each time.
     */
    private Intent tokenIntent = new Intent("com.elrovan.qiumiwu.TOKEN");

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("pushdemo:", remoteMessage.toString());
    }

    @Override
    public void onNewToken(String token) {
        // 广播新Token
        if (!TextUtils.isEmpty(token)) {
            tokenIntent.putExtra("token", token);
            // Only this app's receivers get the token.
            tokenIntent.setPackage(getPackageName());
            sendBroadcast(tokenIntent);
        }
        Log.e("pushdemo:", "received refresh token:" + token);
    }

}
