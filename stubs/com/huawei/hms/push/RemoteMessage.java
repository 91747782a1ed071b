// Stand-in for HMS Push Kit's RemoteMessage: a received push message holding its data payload,
// which its text shows.
package com.huawei.hms.push;

/**
 * Has no getData, unlike the HMS class.
 */
public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + data + "}";
    }
}
