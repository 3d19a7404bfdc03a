// Stand-in for the Amazon sign-in (MAP) API's Callback: the answer of an account or token request.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
