/*
 * Runs an AuthRequest and relays each of its callbacks to the caller's AuthCallback through a
 * handler bound to the main looper. The constructor builds the handler and an anonymous
 * AuthCallback. Each of its five methods posts a Runnable that calls the matching listener method,
 * so the listener runs on the handler's thread rather than on the thread that raised the event.
 * cancel passes the request's cancellation to a background thread and returns at once.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.utils.HandlerUtils;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.kcpsdk.auth.AuthCallback;
import com.amazon.identity.kcpsdk.auth.AuthRequest;
import com.amazon.identity.kcpsdk.auth.AuthSession2;
import com.amazon.identity.kcpsdk.auth.Cancelable;
import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.RequestContext;

public class MainThreadRelay implements Cancelable
{
    /**
     * Package-visible and read by each callback at post time; bound to the main looper whenever
     * one exists.
     */
    Handler mHandler;
    /**
     * Created once in the constructor; cancel reaches the running request only through this field.
     */
    final AuthRequest authClient;
    private final Context mContext;
    private final MetricsCollector metricsCollector;

    public MainThreadRelay(Context context, RequestContext requestContext, final AuthCallback listener, AuthSession2 authSession, MetricsCollector metricsCollector)
    {
        this.mContext = context;
        this.metricsCollector = metricsCollector;

        // When getMainLooper gives null, the no-argument Handler binds to the calling thread's
        // looper instead, and Android throws if that thread has none.
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null)
        {
            this.mHandler = new Handler(mainLooper);
        }
        else
        {
            this.mHandler = new Handler();
        }

        // Every callback is forwarded to the listener through the main-thread handler.
        this.authClient = new AuthRequest(this.mContext, requestContext, new AuthCallback()
        {
            // The byte array is handed to the Runnable by reference without a copy here, so the
            // listener sees its contents as they are when the Runnable runs.
            @Override
            public void onData(final byte[] data, final int length)
            {
                HandlerUtils.post(MainThreadRelay.this.mHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onData(data, length);
                    }
                });
            }

            // The header store passes through unchanged in the same way.
            @Override
            public void onResult(final HeaderStore headerStore)
            {
                HandlerUtils.post(MainThreadRelay.this.mHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onResult(headerStore);
                    }
                });
            }

            // A network error reaches the listener by the same posting route as data and results.
            @Override
            public void onNetworkError()
            {
                HandlerUtils.post(MainThreadRelay.this.mHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onNetworkError();
                    }
                });
            }

            @Override
            public void onStart()
            {
                HandlerUtils.post(MainThreadRelay.this.mHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onStart();
                    }
                });
            }

            // onStart and onComplete carry no payload but are still posted rather than called
            // directly.
            @Override
            public void onComplete()
            {
                HandlerUtils.post(MainThreadRelay.this.mHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onComplete();
                    }
                });
            }
        }, authSession, this.metricsCollector);
    }

    /**
     * This code removes no pending Runnables from the handler, so a callback already posted may
     * still reach the listener after cancel returns.
     */
    @Override
    public void cancel()
    {
        ThreadUtils.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on a background thread, so whatever AuthRequest.cancel does does not happen
                // on the caller's thread.
                MainThreadRelay.this.authClient.cancel();
            }
        });
    }
}
