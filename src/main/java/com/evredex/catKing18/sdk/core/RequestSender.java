package com.evredex.catKing18.sdk.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;

public class RequestSender
{

    /**
     * Fetches a URL on a new thread and hands the whole response body, with the caller's eventId
     * and cbId, to the given Handler as a message of type what. The answer is therefore handled on
     * that Handler's thread.
     */
    public static void request(final Handler handler, final String url, final int what, final int eventId, final int cbId)
    {
        new Thread(() ->
        {
            try
            {
                // the query carries raw JSON: quote it as a URI does
                URL u = new URL(url);
                // The multi-argument URI constructor percent-encodes characters not allowed in a
                // URL, so {"id":1} has its braces and quotes escaped. User info and the fragment
                // are dropped.
                URL quoted = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null).toURL();
                Bundle data = new Bundle();
                try (InputStream in = quoted.openStream())
                {
                    // The \A delimiter makes next() return the whole stream as one token, and an
                    // empty body makes next() throw, which lands in the catch below.
                    data.putString("result", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
                data.putInt("eventId", eventId);
                data.putInt("cbId", cbId);
                Message msg = handler.obtainMessage(what);
                msg.setData(data);
                handler.sendMessage(msg);
            }
            catch (Exception e)
            {
                // Any failure is only logged and no message is sent, so the handler never hears of
                // the request.
                Log.e("RequestSender", url, e);
            }
        }).start();
    }
}
