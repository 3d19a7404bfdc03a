package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.concurrent.Future;

/**
 * A weblab client: holds the treatments of the registered weblabs for a session, gets them from
 * the weblab service and records triggers.
 */
public interface IMobileWeblabClient {

    void setSessionAndMarketplaceId(String session, String marketplace) throws IllegalArgumentException;

    String getSession();

    String getMarketplace();

    void setDirectedId(String directedId);

    String getDirectedId();

    IMobileWeblabClientAttributes getIMobileWeblabClientAttributes();

    IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration();

    /**
     * Drops the treatments of weblabs no longer registered.
     */
    Future<Boolean> cleanUpUnregisteredWeblabs();

    /**
     * Registers a weblab with its default treatment.
     */
    void addWeblab(String name, String defaultTreatment)
            throws IllegalArgumentException, TooManyRegisteredWeblabsException;

    /**
     * Gets the treatments from the service, on the calling thread.
     *
     * @return true when the treatments were updated
     * @throws MobileWeblabException if the service could not give them
     */
    boolean update() throws MobileWeblabException;

    /**
     * Gets the treatments from the service in the background.
     */
    Future<Boolean> updateAsync();

    /**
     * @return the weblab with its current treatment
     * @throws IllegalStateException if the weblab is not registered
     */
    IMobileWeblab getWeblab(String weblabName) throws IllegalArgumentException, IllegalStateException;

    void lockWeblab(String weblab, String treatment);

    void unlockWeblab(String weblab);

    void setSessionId(String session) throws IllegalArgumentException;

    void setMarketplaceId(String marketplaceId) throws IllegalArgumentException;

    boolean isWeblabLocked(String weblab);
}
