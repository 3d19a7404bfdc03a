/*
 * Routes the network callbacks of one authentication request into a ResponseProcessor and reports
 * the outcome to an AuthListener. Headers go to processHeaders, and each body chunk goes to
 * processBody while the processor still accepts data. onStart then finishes processing and makes
 * exactly one listener call. Network errors become onCancel and onComplete becomes
 * onAuthenticationFailed. Calls should come as headers, then body, then onStart, since onStart
 * reads the finished result.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.ErrorLogger;
import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseProcessor;

import java.lang.reflect.InvocationTargetException;

public class AuthResponseDispatcher implements AuthCallback {
    private static final String TAG;
    /**
     * Never null once constructed, because a missing listener is replaced by a no-op one, so the
     * callbacks below call it without checks.
     */
    private AuthListener callback;
    private ResponseProcessor parser;
    private StringBuilder bodyPreview;
    /**
     * Non-null only when validation is requested; it then also replaces parser, so every processor
     * call goes through this wrapper and the caller's parser sits inside it.
     */
    private CompositeResponseParser validator;

    static {
        TAG = AuthResponseDispatcher.class.getName();
    }

    public AuthResponseDispatcher(ResponseProcessor parser, AuthListener listener, boolean validate) {
        super();
        if(listener != null) {
            this.callback = listener;
        }
        else {
            this.callback = new NoOpAuthListener();
        }

        this.parser = parser;
        this.bodyPreview = new StringBuilder();
        if(validate) {
            this.validator = new CompositeResponseParser(this.parser);
            this.parser = this.validator;
        }
    }

    @Override
    public void onResult(HeaderStore headers) {
        this.parser.processHeaders(headers);
    }

    @Override
    public void onData(byte[] buf, int numBytes) {
        if(this.parser.shouldProcess()) {
            // Keep a preview of at most the first 1024 bytes of the body.
            if(this.bodyPreview.length() < 1024) {
                int previewLength = numBytes;
                // For example, with 1000 characters kept and a 100-byte chunk, only 24 bytes are
                // appended, filling the preview to exactly 1024.
                if(this.bodyPreview.length() + numBytes > 1024) {
                    previewLength = 1024 - this.bodyPreview.length();
                }

                // The bytes are decoded with the platform default charset; the full chunk is still
                // passed to the processor below.
                this.bodyPreview.append(new String(buf, 0, previewLength));
            }

            this.parser.processBody(buf, numBytes);
        }
    }

    @Override
    public void onStart() {
        // Finishing first is required because the error and result read below are only final after
        // this call.
        this.parser.finishProcessing();
        // A parse failure ends here with a listener onStart call, so neither onSuccess nor
        // onAuthenticationFailed is reached.
        if(this.parser.getProcessError() != ParseError.ParseErrorNoError) {
            ErrorLogger.logError(AuthResponseDispatcher.TAG);
            this.parser.getProcessError();
            this.callback.onStart();
            return;
        }

        // When validation is on and the wrapper reports that the inner error is not used, the
        // response is rejected without reading the result.
        if(this.validator != null && !this.validator.getUseInnerError()) {
            this.callback.onAuthenticationFailed();
            return;
        }

        Object result = this.parser.getResult();
        // The check only decides whether to log; the result goes to onSuccess either way, even
        // when it is null.
        boolean resultHasError = this.hasError(result);
        if(resultHasError) {
            ErrorLogger.logError(AuthResponseDispatcher.TAG);
        }

        this.callback.onSuccess(result);
    }

    // A null response counts as an error; otherwise a non-null result of its getError() does.
    private boolean hasError(Object response) {
        boolean error = true;
        if(response == null) {
            return error;
        }

        try {
            // getMethod finds only public methods, inherited ones included, and the call takes no
            // arguments.
            if(response.getClass().getMethod("getError").invoke(response, new Object[0]) != null) {
                return error;
            }
        }
        catch(SecurityException e) {
            // Any reflection failure, such as a result type without a public getError, reports no
            // error.
            return false;
        }
        catch(NoSuchMethodException e) {
            return false;
        }
        catch(IllegalArgumentException e) {
            return false;
        }
        catch(IllegalAccessException e) {
            return false;
        }
        catch(InvocationTargetException e) {
            return false;
        }

        error = false;
        return error;
    }

    @Override
    public void onNetworkError() {
        this.callback.onCancel();
    }

    @Override
    public void onComplete() {
        this.callback.onAuthenticationFailed();
    }
}
