/*
 * Builds one Retrofit instance over one OkHttpClient and creates every v2 service interface from
 * it in the constructor, so all of them share the base URL, the Gson setup and the token
 * interceptor. The base URL comes from a system property or else a string resource, and always
 * ends with a slash. For each request the interceptor asks the AccessTokenSource for a token and
 * adds it as a header only when it is not empty. getBaseUrl and buildGson are public and static,
 * so other code can use the same URL and parsing rules.
 */
package com.amazon.edu.dialog.network;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.v2.collection.AMZNCollectionInterface;
import com.amazon.edu.dialog.network.v2.definition.AMZNDefinitionInterface;
import com.amazon.edu.dialog.network.v2.events.AMZNEventsInterface;
import com.amazon.edu.dialog.network.v2.favorites.AMZNProfileFavoriteInterface;
import com.amazon.edu.dialog.network.v2.genres.AMZNGenreInterface;
import com.amazon.edu.dialog.network.v2.glossary.AMZNGlossaryInterface;
import com.amazon.edu.dialog.network.v2.inappmessages.AMZNInAppMessagesInterface;
import com.amazon.edu.dialog.network.v2.notifications.AMZNNotificationsInterface;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardInterface;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileInterface;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressInterface;
import com.amazon.edu.dialog.network.v2.rating.AMZNRatingInterface;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsInterface;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryInterface;
import com.amazon.edu.dialog.network.v2.story.ThemeCustomizationAdapter;
import com.amazon.edu.dialog.network.v2.subscription.AMZNSubscriptionInterface;
import com.amazon.edu.dialog.network.v2.user.AMZNUserInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's way into the content API: one Retrofit service per v2 interface, all sharing one client
 * that sends the current access token with every request.
 */
public class AMZNApiInterface {
    /** System property that overrides the content API's base URL (default: string resource api_base_url) */
    public static final String BASE_URL_PROPERTY = "com.amazon.edu.dialog.api.url";

    /** Header that carries the signed-in account's access token */
    public static final String ACCESS_TOKEN_HEADER = "x-amz-access-token";

    /**
     * Gives the access token to send; may block while it is fetched, and may answer null or ""
     * (nobody signed in yet), in which case the request goes without one.
     */
    public interface AccessTokenSource {
        /**
         * Called once per request, on the thread that runs it, so it may be called from several
         * threads at once.
         */
        String getAccessToken();
    }

    /**
     * One service per v2 interface, all created from the single Retrofit in the constructor; none
     * is created lazily or replaced later.
     */
    private final AMZNSubscriptionInterface mSubscriptionInterface;
    private final AMZNUserInterface mUserInterface;
    private final AMZNStoryInterface mStoryInterface;
    private final AMZNProgressInterface mProgressInterface;
    private final AMZNCollectionInterface mCollectionInterface;
    private final AMZNNotificationsInterface mNotificationsInterface;
    private final AMZNProfileInterface mProfileInterface;
    private final AMZNGlossaryInterface mGlossaryInterface;
    private final AMZNDefinitionInterface mDefinitionInterface;
    private final AMZNProfileFavoriteInterface mFavoriteStoryInterface;
    private final AMZNRatingInterface mRatingInterface;
    private final AMZNEventsInterface mEventsInterface;
    private final AMZNInAppMessagesInterface mInAppMessagesInterface;
    private final AMZNSettingsInterface mSettingsInterface;
    private final AMZNGenreInterface mGenreInterface;
    private final AMZNParentDashboardInterface mParentDashboardInterface;

    public AMZNApiInterface(Context context, AccessTokenSource accessTokenSource) {
        // Retrofit rejects a base URL whose path does not end with "/", which is why getBaseUrl
        // appends one; the client and the Gson converter built here serve every service created
        // below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl(context))
                .client(buildClient(accessTokenSource))
                .addConverterFactory(GsonConverterFactory.create(buildGson()))
                .build();

        mSubscriptionInterface = retrofit.create(AMZNSubscriptionInterface.class);
        mUserInterface = retrofit.create(AMZNUserInterface.class);
        mStoryInterface = retrofit.create(AMZNStoryInterface.class);
        mProgressInterface = retrofit.create(AMZNProgressInterface.class);
        mCollectionInterface = retrofit.create(AMZNCollectionInterface.class);
        mNotificationsInterface = retrofit.create(AMZNNotificationsInterface.class);
        mProfileInterface = retrofit.create(AMZNProfileInterface.class);
        mGlossaryInterface = retrofit.create(AMZNGlossaryInterface.class);
        mDefinitionInterface = retrofit.create(AMZNDefinitionInterface.class);
        mFavoriteStoryInterface = retrofit.create(AMZNProfileFavoriteInterface.class);
        mRatingInterface = retrofit.create(AMZNRatingInterface.class);
        mEventsInterface = retrofit.create(AMZNEventsInterface.class);
        mInAppMessagesInterface = retrofit.create(AMZNInAppMessagesInterface.class);
        mSettingsInterface = retrofit.create(AMZNSettingsInterface.class);
        mGenreInterface = retrofit.create(AMZNGenreInterface.class);
        mParentDashboardInterface = retrofit.create(AMZNParentDashboardInterface.class);
    }

    /**
     * The base URL: the system property {@link #BASE_URL_PROPERTY} if set, else the string resource api_base_url.
     */
    public static String getBaseUrl(Context context) {
        // A non-empty system property wins; null or "" falls back to the string resource.
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.api_base_url);
        }
        // Adds a slash only when one is missing, so a value that already ends with "/" is not
        // given a second.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The Gson the API answers are read with: theme customizations arrive as JSON strings, and
     * collection items are stories or collections.
     */
    public static Gson buildGson() {
        // Each adapter applies only to its exact registered type: ThemeCustomization values go
        // through ThemeCustomizationAdapter and CollectibleModel values through its Deserializer,
        // while every other type uses Gson's default reflection.
        return new GsonBuilder()
                .registerTypeAdapter(AMZNStoryDetailResponse.ThemeCustomization.class, new ThemeCustomizationAdapter())
                .registerTypeAdapter(CollectibleModel.class, new CollectibleModel.Deserializer())
                .create();
    }

    /**
     * The interceptor runs for every call made through any of the services, so the token lookup
     * happens once per request, including retried or parallel ones.
     */
    private static OkHttpClient buildClient(final AccessTokenSource accessTokenSource) {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // A null source is allowed and means no token is ever sent.
                        String token = accessTokenSource == null ? null : accessTokenSource.getAccessToken();
                        // Null and "" both leave the request unchanged; header() replaces any
                        // value of this header the request already had instead of adding a second.
                        if (!TextUtils.isEmpty(token)) {
                            request = request.newBuilder().header(ACCESS_TOKEN_HEADER, token).build();
                        }
                        // OkHttp requests are immutable, which is why a new one is built above;
                        // proceed sends whichever request is current.
                        return chain.proceed(request);
                    }
                })
                .build();
    }

    /**
     * Every getter returns the same service instance made in the constructor, on every call.
     */
    public AMZNSubscriptionInterface getSubscriptionInterface() {
        return mSubscriptionInterface;
    }

    public AMZNUserInterface getUserInterface() {
        return mUserInterface;
    }

    public AMZNStoryInterface getStoryInterface() {
        return mStoryInterface;
    }

    public AMZNProgressInterface getProgressInterface() {
        return mProgressInterface;
    }

    public AMZNCollectionInterface getCollectionInterface() {
        return mCollectionInterface;
    }

    public AMZNNotificationsInterface getNotificationsInterface() {
        return mNotificationsInterface;
    }

    public AMZNProfileInterface getProfileInterface() {
        return mProfileInterface;
    }

    public AMZNGlossaryInterface getGlossaryInterface() {
        return mGlossaryInterface;
    }

    public AMZNDefinitionInterface getDefinitionInterface() {
        return mDefinitionInterface;
    }

    public AMZNProfileFavoriteInterface getFavoriteStoryInterface() {
        return mFavoriteStoryInterface;
    }

    public AMZNRatingInterface getRatingInterface() {
        return mRatingInterface;
    }

    public AMZNEventsInterface getEventsInterface() {
        return mEventsInterface;
    }

    public AMZNInAppMessagesInterface getInAppMessagesInterface() {
        return mInAppMessagesInterface;
    }

    public AMZNSettingsInterface getSettingsInterface() {
        return mSettingsInterface;
    }

    public AMZNGenreInterface getGenreInterface() {
        return mGenreInterface;
    }

    public AMZNParentDashboardInterface getParentDashboardInterface() {
        return mParentDashboardInterface;
    }
}
