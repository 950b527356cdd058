/*
 * Turns text messages from page JavaScript into actions on its MainActivity: switching server,
 * posting a login form, or reloading the start page. Messages are matched by substring in a fixed
 * order, so any message containing "Server" takes the first branch.
 */
package com.ralnenex.metroplex360;

import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JsBridge {
    MainActivity mContext;

    /** Instantiate the interface and set the context */
    JsBridge(MainActivity c) {
        mContext = c;
    }

    @JavascriptInterface
    public void handleMessage(String message) {
        if (message.contains("Server")) {
            //Only the server's own pages may move the app to another server.
            if (!mContext.isServerPage()) return;
            String newServer = message.substring(7);
            System.out.println("Found new Server: " + newServer);
            GravUtilities.setServer(mContext, newServer);
            mContext.loadUrl(newServer);
        } else if (message.contains("TestLogin")) {
            String result = "";
            String user = "";
            String pass = "";
            String loginStr = message.substring(10);
            // Splits at the first slash, so the password may itself contain slashes.
            int index = loginStr.indexOf('/');
            user = loginStr.substring(0, index);
            pass = loginStr.substring(index + 1);
            result = "UserName=" + Uri.encode(user) + "&Password=" + Uri.encode(pass);
            String myUrl = "https://login.example";
            mContext.loadUrlData(myUrl, result);
        }
        else if (message.contains("ReloadWebView")) {
            mContext.loadUrl(mContext.serverName);
        }
    }

}
