/*
 * Resolves the signed-in account to a server-side user and records the result in the USER store.
 * loadCurrentUser saves the directed id and fetches the user. On success it stores the server id
 * and whether this account is a child in the household, then calls onUserLoaded. When the server
 * returns no user, createNewUser creates one with a random UDID and then runs loadCurrentUser
 * again. The id and child flag are written only by these flows, so callers should read them after
 * onUserLoaded.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;
import com.amazon.edu.dialog.network.v2.user.AMZNUserInterface;
import com.amazon.edu.dialog.network.v2.user.AMZNUserResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersistentUserModel extends BasePersistentData {
    private static final String ID = "ID";
    private static final String UD_ID = "UD_ID";
    private static final String DIRECTED_ID = "DIRECTED_ID";
    private static final String HAS_RUN = "HAS_RUN";
    private static final String IS_CHILD_IN_HOUSEHOLD = "IS_CHILD_IN_HOUSEHOLD";

    // Log Tag
    private static final String TAG = "PersistentUserModel";

    private final AMZNUserInterface mUserInterface;

    public interface UserLoadedCallback extends CacheCallback {
        void onUserLoaded();
    }

    public PersistentUserModel(final Context context, final AMZNUserInterface userInterface) {
        super(context, PersistentDataType.USER);

        mUserInterface = userInterface;
    }

    // Loading
    public void loadCurrentUser(final String directedId, final UserLoadedCallback callback) {
        // The directed id is saved before the null check, so a null argument is also written
        // before onError is reported.
        setDirectedId(directedId);

        if (directedId == null) {
            callback.onError();
        }
        else {
            mUserInterface.getUser(directedId).enqueue(new Callback<AMZNResponse<AMZNUserResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNUserResponse>> call, Response<AMZNResponse<AMZNUserResponse>> response) {
                    if (response.body() != null && response.body().data != null) {
                        setId(response.body().data.user.id);

                        // The child flag is true exactly when the requested directed id differs
                        // from the amazonDirectedId on the returned user; matching ids store
                        // false.
                        if (!directedId.equals(response.body().data.user.amazonDirectedId)) {
                            setIsChild(true);
                        }
                        else {
                            setIsChild(false);
                        }

                        callback.onUserLoaded();
                    }
                    else {
                        // A reply without a body or data is treated as an unknown user and leads
                        // to creation rather than an error.
                        createNewUser(directedId, callback);
                    }
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNUserResponse>> call, Throwable throwable) {
                    // Replaces the directed id saved at the start of this call with an empty
                    // string when the request fails.
                    setDirectedId("");
                    Log.e(TAG, "Get Profiles failure: " + throwable);

                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * Generates a new random UUID on each call and sends it with the directed id. An empty body or
     * an error field reports onError; otherwise the user is fetched again so that loadCurrentUser
     * stores the id and child flag.
     */
    private void createNewUser(final String directedId, final UserLoadedCallback callback) {
        // Create a user with a random UDID.
        mUserInterface.createUser(UUID.randomUUID().toString(), directedId).enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNVoidResponse>> call, Response<AMZNResponse<AMZNVoidResponse>> response) {
                if (response.body() == null || response.body().error != null) {
                    Log.e(TAG, "Error creating new user: " + response.code());
                    callback.onError();
                    return;
                }
                loadCurrentUser(directedId, callback);
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNVoidResponse>> call, Throwable throwable) {
                Log.e(TAG, "Failure creating new user: " + throwable);

                callback.onNetworkError();
            }
        });
    }

    // Id
    public String getId() {
        return getString(ID);
    }
    private void setId(final String id) { writeString(ID, id); }

    // Directed ID
    public String getDirectedId() {
        return getString(DIRECTED_ID);
    }
    private void setDirectedId(final String directedId) {
        writeString(DIRECTED_ID, directedId);
    }

    public boolean containsDirectedId() {
        return containsString(DIRECTED_ID);
    }

    /**
     * Returns a boxed Boolean built from getBoolean; the flag is set only after a successful user
     * fetch.
     */
    public Boolean isChild() {
        return getBoolean(IS_CHILD_IN_HOUSEHOLD);
    }
    private void setIsChild(final Boolean isChild) {
        writeBoolean(IS_CHILD_IN_HOUSEHOLD, isChild);
    }
}
