/*
 * Keeps a file-backed repository of treatment assignments, one per registered weblab, seeded with
 * default treatments and refreshed from a service proxy. The constructor checks its arguments and
 * registers the platform weblabs. It then calls initialize to build the executor, lock, cache
 * policy, repository and proxy, and initializeData to restore or reset stored data, before any
 * optional first update. Updates run in updateImpl, either on the caller's thread or on the
 * executor through updateAsync, which shares one running task among callers; cache misses and
 * service mismatch reports come back in through the two inner listeners. A fair read/write lock
 * guards the repository, while treatments forced by the client sit in a concurrent map that
 * getWeblab consults first.
 */
package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.cache.CachePolicyFactory;
import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.cache.ICacheRefresher;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.metrics.MlsMetricsUtil;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.IRepository;
import com.amazon.weblab.mobile.repository.RepositoryFactory;
import com.amazon.weblab.mobile.repository.RepositoryType;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.ITriggerRequestListener;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse;
import com.amazon.weblab.mobile.service.ServiceProxyFactory;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class represent the private implementation of {@link IMobileWeblabClient} that encapsulates 
 *  the business logic, not the configuration logic of the SDK.
 */
class WeblabClientBase implements IMobileWeblabClient {

  // lock responsible of protecting semantic of read/write in the repository 
  private ReentrantReadWriteLock mReadWriteLock;
  /**
   * Treatments forced by lockWeblab, keyed by weblab name; getWeblab serves these ahead of the
   * repository, and no shown code writes them into the repository.
   */
  private ConcurrentHashMap<String, TreatmentAssignment> mLockedTreatments;
  /**
   * Current session and marketplace; setSessionInfo replaces it under the write lock, and each
   * update compares the session it captured at the start against this field so that results for a
   * replaced session are dropped.
   */
  private SessionInfo mSessionInfo;
  /**
   * Mutable through setDirectedId; updateImpl copies the directed id into a fresh CustomerInfo
   * each round, so a request already built is not affected by a later change.
   */
  private CustomerInfo mCustomerInfo;
  private IMobileWeblabRuntimeConfiguration mConfiguration;
  private IMobileWeblabClientAttributes mClientAttributes;
  
  private IServiceProxy mProxy;
  private IRepository mRepository;
  /**
   * Last submitted asynchronous update; updateAsync hands this same Future back while it is still
   * running, so concurrent callers share one fetch.
   */
  private volatile Future<Boolean> mUpdateTask;
  /**
   * Shared with every WeblabBase that getWeblab creates, as well as with the update and clean-up
   * tasks.
   */
  protected ExecutorService mExecutor;
  /**
   * Built after the platform weblabs are registered in the constructor, so their names are
   * included in the set it receives.
   */
  private final WeblabClientDefaultMetricPublisher mDefaultMetricPublisher;

  /**
   * directedId is the only argument left unchecked. The order matters: platform weblabs are
   * registered before initialize and initializeData, because refreshRepository seeds one entry for
   * each registered weblab, and the repository must exist before data can be restored.
   */
  WeblabClientBase(final IMobileWeblabClientAttributes clientAttr,
      final IMobileWeblabRuntimeConfiguration config,
      final String sessionId,
      final String marketplaceId,
      final String directedId,
      final Context context) {
    if (clientAttr == null) {
      throw new IllegalArgumentException("clientAttr can't be null");
    }
    if (config == null) {
      throw new IllegalArgumentException("config can't be null");
    }
    if (sessionId == null || sessionId.isEmpty()) {
      throw new IllegalArgumentException("sessionId can't be null nor empty");
    }
    if (marketplaceId == null || marketplaceId.isEmpty()) {
      throw new IllegalArgumentException("marketplaceId can't be null nor empty");
    }
    if (context == null) {
      throw new IllegalArgumentException("context can't be null");
    }
    
    // init session/customer info
    this.mSessionInfo = new SessionInfo(sessionId, marketplaceId);
    this.mCustomerInfo = new CustomerInfo(directedId);
    this.mClientAttributes = clientAttr;
    
    // initialize mobile weblab metrics utility with client data
    MlsMetricsUtil.setStoragePath(config.getDirectory());
    MlsMetricsUtil.setApplicationIdentifier(context.getPackageName());
    MlsMetricsUtil.setApplicationVersion(clientAttr.getApplicationVersion());
    MlsMetricsUtil.setOSName(clientAttr.getOSVersion());
    MlsMetricsUtil.setMarketplaceId(marketplaceId);
    
    // add predefined platform weblabs, if not already registered
    final Map<String,String> registeredWeblabs = this.mClientAttributes.getWeblabs();
    for (PlatformWeblabs weblab : PlatformWeblabs.values()) {
      if (registeredWeblabs.containsKey(weblab.getWeblabName()) == false) {
        this.mClientAttributes.addWeblab(weblab.getWeblabName(), weblab.getDefaultTreatment());
      }
    }
    
    this.mDefaultMetricPublisher = new WeblabClientDefaultMetricPublisher(
        this.mClientAttributes.getIdentifier(),
        this.mClientAttributes.getWeblabs().keySet());
    this.mConfiguration = config;
    // make the application context globally available
    ApplicationContextHolder.setApplicationContext(context);
    this.initialize();
    this.initializeData();
    // update in case of init enabled
    if (config.isUpdateAtInitEnabled()) {
      this.updateAsync();
    }
  }
  
  private void initialize() {
    CacheListener cacheListener = new CacheListener();
    // Zero core threads with a 5000 ms keep-alive and an unbounded queue; the configured degree of
    // parallelism is passed as the maximum pool size.
    this.mExecutor = new ExceptionLoggingThreadPoolExecutor(0, 
        this.mConfiguration.getMaxDegreeOfParallelism(), 
        5000, 
        TimeUnit.MILLISECONDS, 
        new LinkedBlockingQueue(), 
        this.mClientAttributes.getIdentifier());
    // fair ordering lock
    this.mReadWriteLock = new ReentrantReadWriteLock(true);
    this.mLockedTreatments = new ConcurrentHashMap<String, TreatmentAssignment>();
    // The policy reports cache misses to CacheListener, which turns every such report into
    // updateAsync.
    ICachePolicy policy = CachePolicyFactory.createCachePolicy(
        this.mConfiguration.getCachePolicy(), this.mConfiguration.getTtl()); 
    policy.setListener(cacheListener);
    this.mRepository = RepositoryFactory.createRepository(RepositoryType.FILE, 
        this.mConfiguration.getDirectory(), this.mClientAttributes.getIdentifier(), policy);
    ServiceListener serviceListener = new ServiceListener();
    this.mProxy = ServiceProxyFactory.createServiceProxy(serviceListener, 
        this.mClientAttributes, this.mConfiguration);
  }
  
  /**
   * Default flow is:
   * i) initialize repository data by restoring from storage, 
   *    from this point making available {@link #getWeblab(String)} method. 
   * ii) In case session flipped or data not available, reset repository with default weblabs.
   * iii) if no backup was previously saved, fill repository with default weblabs.
   * iv) if session is unchanged, keep the restored validated treatments.
   */
  private void initializeData() {
    // Restore runs only when a backup exists. A stored session that differs from the constructor's
    // session, or a failed restore, yields a repository holding only default treatments.
    if (this.mRepository.hasBackup()) {
      try {
        this.mRepository.restore();
        // Example: backup saved for session s1 in marketplace m1, client now built with s2 and m1,
        // so the sessions differ and every stored treatment is replaced by a default.
        if (this.hasSessionFlip(this.mRepository.getSessionInfo())) {
          // no useful information, reset repositories
          this.refreshRepository(false);
        } 
        else //same session id and marketplaceid
        { 
          this.refreshRepository(true);
        }
      } catch (MobileWeblabException exception) {
        // something happen with data
        // overwrite
        this.refreshRepository(false); 
      }
    } else {
      // overwrite
      this.refreshRepository(false);
    }    
  }
  
  /*
   * Regenerates the repository.
   */
  private void refreshRepository(final boolean keepExisting) {
    // Builds an entry for every registered weblab. With keepExisting true, a validated stored
    // treatment is kept and its keep-in-cache time is reset to now; every other weblab gets a
    // default. It is called from initializeData during construction and from setSessionInfo under
    // the write lock.
    HashMap<String,TreatmentAssignment> newTreatments = new HashMap<String, TreatmentAssignment>();

    for(Map.Entry<String,String> weblab : this.mClientAttributes.getWeblabs().entrySet()) {
      if (this.mRepository.containsValidatedWeblab(weblab.getKey()) && keepExisting) {
        TreatmentAssignment preStoredTreatment = this.mRepository.getTreatmentAssignment(weblab.getKey());
        // refresh the keep-in-cache date of the existing treatment
        preStoredTreatment.setKeepInCacheDateInMillis(
            Calendar.getInstance().getTimeInMillis());
        newTreatments.put(weblab.getKey(), preStoredTreatment);
      } else {
        newTreatments.put(weblab.getKey(), createDefaultTreatment(weblab.getKey(), weblab.getValue()));        
      }
    }
    
    // When discarding, the old entries go before the push: they are invalidated while the platform
    // flag is on, otherwise the repository is cleared entirely.
    if (keepExisting == false) {
      if (PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
        this.mRepository.invalidateAllWeblabs();
      } else {
        this.mRepository.clear();
      }
    }
    
    // Session and application version are written so that the next restore can be compared with
    // the live session; nothing is saved to storage here.
    this.mRepository.setSessionInfo(this.mSessionInfo);
    this.mRepository.setApplicationVersion(this.mClientAttributes.getApplicationVersion());
    this.mRepository.pushAll(newTreatments, this.mCustomerInfo);    
  }

  private TreatmentAssignment createDefaultTreatment(String weblab, String defaultTreatment) {
    // A default carries a fixed version string, both dates at epoch zero, a false flag and the
    // current time as its keep-in-cache time; it starts unlocked.
    TreatmentAssignment t = new TreatmentAssignment(weblab, defaultTreatment, 
        "com.amazon.weblab.mobile.version.Default", 
        new Date(0), new Date(0), 
        false,
        Calendar.getInstance().getTimeInMillis()); //default treatments maintain the system time.
    t.setLocked(false);
    return t;
  }
  
  private boolean hasSessionFlip(final SessionInfo session) {
    return !(this.mSessionInfo.equals(session));
  }
  
  /*
   * Pushes the treatments into the repository and saves them, only if the session is unchanged.
   */
  private void pushAll(final SessionInfo sessionInfo,
      final CustomerInfo customerInfo,
      final Map<String, TreatmentAssignment> treatments) throws MobileWeblabException {
    // The session check and the push happen together under the write lock, so a session reset
    // cannot slip in between them. The save then takes only the read lock, letting getWeblab
    // readers continue during disk writes. Results for a session that is no longer current are
    // dropped without saving.
    boolean isSessionUpToDate;
    this.mReadWriteLock.writeLock().lock();
    try {
      //session is up-to-date
      isSessionUpToDate = (!this.hasSessionFlip(sessionInfo))? true : false;
      if(isSessionUpToDate) {
        this.mRepository.pushAll(treatments, customerInfo);
      }
    } finally {
      this.mReadWriteLock.writeLock().unlock();
    }
    if (isSessionUpToDate) {
      //save to storage needs readlock
      this.mReadWriteLock.readLock().lock();
      try {
        this.mRepository.save();
      } finally {
        this.mReadWriteLock.readLock().unlock();
      }
    }
  }
  
  //can return an empty list but never null
  private List<String> translateExistingWeblabsOrAddToWeblabsToBeRemovedList(
      Map<String, TreatmentAssignment> weblabsToBePushedInRepo,
      MobileWeblabGetTreatmentAssignmentResponse response){
    // Folds the response's deactivated weblabs into the push map: each registered one gets a
    // treatment built from its registered default, and each unregistered one is returned for
    // removal. Example: deactivated A and X with only A registered puts A into the map and returns
    // a list holding X.
    List<String> weblabsToBeRemoved = new ArrayList<String>();
    
    Map<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> deactivatedTreatments = response.getDeactivatedWeblabs();
    for(Map.Entry<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> 
    deactivatedWeblabEntry : deactivatedTreatments.entrySet()){
      // registered weblabs get a treatment built with their default value,
      // unregistered ones are marked for removal from the repository
      if (this.mClientAttributes.getWeblabs().containsKey(deactivatedWeblabEntry.getKey())){
        weblabsToBePushedInRepo.put(deactivatedWeblabEntry.getKey(),
            deactivatedWeblabEntry.getValue()
                .build(this.mClientAttributes.getWeblabs().get
                    (deactivatedWeblabEntry.getKey())));
      }
      else{
        weblabsToBeRemoved.add(deactivatedWeblabEntry.getKey());          
      }
    }
    return weblabsToBeRemoved;
  }

  /**
   * Removal is skipped when the session changed after the request was made, since the repository
   * then already holds data for the new session.
   */
  private void removeDeactivatedWeblabs(List<String> weblabsToBeRemoved, SessionInfo sessionInfo){
    //Don't remove any weblabs from repository if session is flipped
    if(!this.hasSessionFlip(sessionInfo)){
      for(String weblab : weblabsToBeRemoved){
        this.mRepository.removeWeblab(weblab);
      }
    }
  }
  
  /*
   * Fetches treatments until no new weblab got registered during the request.
   */
  private boolean updateImpl() throws MobileWeblabException {
    
    // The session is captured under the read lock, tying the whole update, including the checks in
    // pushAll and removeDeactivatedWeblabs, to the session current when it began.
    this.mReadWriteLock.readLock().lock();
    SessionInfo sessionInfo = this.mSessionInfo;
    Set<String> weblabs = null;
    
    boolean isDWRCacheFixEnabled = PlatformWeblabsGlobalState.isDWRCacheFixEnabled();
    if (isDWRCacheFixEnabled) {
      // With the flag on, the first request also covers weblabs that are only stored in the
      // repository, so that deactivations for them can be received.
      weblabs = this.mRepository.getWeblabNames();
    }
    this.mReadWriteLock.readLock().unlock();
    
    if (isDWRCacheFixEnabled) {
      // Each round requests the registered names plus the pending names, minus the names already
      // requested, and repeats while addWeblab changed the registered count during the round.
      // Example: 10 registered at start, 2 added mid-request, so the counts differ and the second
      // round requests only those 2.
      Set<String> weblabsAlreadyRequested = new HashSet<String>();
    
      int currentWeblabSize;
      do {
        currentWeblabSize = this.mClientAttributes.getWeblabs().size();
        // A fresh copy per round pins the directed id used for both the request and the push.
        CustomerInfo currentCustomerInfo = new CustomerInfo(this.mCustomerInfo.getDirectedId());

        weblabs.addAll(this.mClientAttributes.getWeblabs().keySet());
        weblabs.removeAll(weblabsAlreadyRequested); //No need to refetch the same weblabs.
        
        MobileWeblabGetTreatmentAssignmentResponse response = this.mProxy.getTreatmentAssignments(sessionInfo,
                                                                                            currentCustomerInfo,
                                                                                            weblabs);
        // The response's own assignment map is passed as the target, so registered deactivated
        // weblabs are added to it and pushed below together with the active assignments.
        this.mReadWriteLock.writeLock().lock();
        try {
          //get treatments
          List<String> weblabsToBeRemoved = 
              translateExistingWeblabsOrAddToWeblabsToBeRemovedList(response.getTreatmentAssignments(), response);
          this.removeDeactivatedWeblabs(weblabsToBeRemoved, sessionInfo);
        }
        finally {
          this.mReadWriteLock.writeLock().unlock();
        }

        // pushAll takes the locks itself and performs the session check, so it runs after the
        // write lock above is released.
        this.pushAll(sessionInfo, currentCustomerInfo, response.getTreatmentAssignments());

        weblabsAlreadyRequested.addAll(weblabs);
        // Resetting to an empty set means repository-only names are requested in the first round
        // alone; later rounds hold only newly registered names.
        weblabs = new HashSet<String>();
      } while (currentWeblabSize != this.mClientAttributes.getWeblabs().size());
    } else {
      // Without the flag, every round requests all registered weblabs, and deactivated weblabs in
      // the response are not handled.
      int currentWeblabSize;
      do {
        currentWeblabSize = this.mClientAttributes.getWeblabs().size();
        CustomerInfo currentCustomerInfo = new CustomerInfo(this.mCustomerInfo.getDirectedId());
        MobileWeblabGetTreatmentAssignmentResponse response = this.mProxy.getTreatmentAssignments(sessionInfo,
                                                                                            currentCustomerInfo,
                                                                                            this.mClientAttributes.getWeblabs().keySet());
        this.pushAll(sessionInfo, currentCustomerInfo, response.getTreatmentAssignments());        
      } while (currentWeblabSize != this.mClientAttributes.getWeblabs().size());
    }
    
    // Failures leave as exceptions from the proxy or pushAll; reaching here means every round was
    // pushed or dropped for a stale session.
    return true;
  }
  
  /**
   * Only a real change of session id or marketplace resets the repository; setting the current
   * values again keeps everything. The reset runs under the write lock, so readers never see a
   * half-rebuilt repository.
   */
  private void setSessionInfo(final SessionInfo info) {
    this.mReadWriteLock.writeLock().lock();
    try {
      if (this.hasSessionFlip(info)) {
        this.mSessionInfo = info;
        // no useful information, reset repositories
        this.refreshRepository(false);
      }
    } finally {
      this.mReadWriteLock.writeLock().unlock();
    }
  }

  @Override
  public void setSessionAndMarketplaceId(final String session,
      final String marketplace) throws IllegalArgumentException {
    SessionInfo info = new SessionInfo(session, marketplace);
    // Both values are replaced at once, so changing them together causes a single reset.
    this.setSessionInfo(info);
  }

  @Override
  public String getSession() {
    return this.mSessionInfo.getSessionId();
  }

  @Override
  public String getMarketplace() {
    return this.mSessionInfo.getMarketplaceId();
  }

  @Override
  public void setDirectedId(final String directedId) {
    // Changing the customer does not reset stored treatments; it only affects requests built
    // afterwards.
    this.mCustomerInfo.setDirectedId(directedId);
  }

  @Override
  public String getDirectedId() {
    return this.mCustomerInfo.getDirectedId();
  }

  @Override
  public IMobileWeblabClientAttributes getIMobileWeblabClientAttributes() {
    return mClientAttributes;
  }

  @Override
  public IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration() {
    return mConfiguration;
  }
  
  @Override
  public Future<Boolean> cleanUpUnregisteredWeblabs() {
    // rebuilds the repository with only the registered weblabs
    return this.mExecutor.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        WeblabClientBase.this.mReadWriteLock.writeLock().lock();
        try {
          HashMap<String,TreatmentAssignment> newTreatments = new HashMap<String, TreatmentAssignment>();
          for(Map.Entry<String,String> weblab : WeblabClientBase.this.mClientAttributes.getWeblabs().entrySet()) {
            // we know that in cache there is valid value
            if (WeblabClientBase.this.mRepository.containsValidatedWeblab(weblab.getKey())) {
              newTreatments.put(weblab.getKey(), WeblabClientBase.this.mRepository.getTreatmentAssignment(weblab.getKey()));
            } else {
              newTreatments.put(weblab.getKey(), 
                  createDefaultTreatment(weblab.getKey(), weblab.getValue()));        
            }
          }
          WeblabClientBase.this.mRepository.clear();
          WeblabClientBase.this.mRepository.setSessionInfo(WeblabClientBase.this.mSessionInfo);
          WeblabClientBase.this.mRepository.setApplicationVersion(WeblabClientBase.this.mClientAttributes.getApplicationVersion());
          WeblabClientBase.this.mRepository.pushAll(newTreatments, WeblabClientBase.this.mCustomerInfo);
        } finally {
          WeblabClientBase.this.mReadWriteLock.writeLock().unlock();
        }
        WeblabClientBase.this.mReadWriteLock.readLock().lock();
        try {
          WeblabClientBase.this.mRepository.save();
        } finally {
          WeblabClientBase.this.mReadWriteLock.readLock().unlock();
        }
        return true;
      }
    });
  }
    
  @Override
  public void addWeblab(String name,String defaultTreatment)
      throws IllegalArgumentException,TooManyRegisteredWeblabsException {
    // Registration comes first so that a running update loop sees the count change and runs
    // another round; if registration throws, the repository is left untouched.
    this.mClientAttributes.addWeblab(name, defaultTreatment);
    //if the DWR metric is enabled, log a metric to reflect this 
    if (PlatformWeblabsGlobalState.isDWRMetricEnabled()) {
      MobileWeblabMetricTask.logMetric("DynamicWeblabAdded_" + name, this.mClientAttributes.getIdentifier());
    }
    this.mReadWriteLock.writeLock().lock();
    try {
      // A validated stored treatment is kept; only a missing or unvalidated one is replaced by the
      // default, and the keep-in-cache time is refreshed in either case.
      if (this.mRepository.containsValidatedWeblab(name) == false) {
        this.mRepository.pushAll(Collections.singletonMap(name, createDefaultTreatment(name, defaultTreatment)),
            this.mCustomerInfo);
      }
      this.mRepository.updateKeepInCacheDateInMillis(name);
    } finally {
      this.mReadWriteLock.writeLock().unlock();
    }
  }
  
  @Override
  public boolean update() throws MobileWeblabException {
    // Runs the same loop as updateAsync, but blocking on the caller's thread.
    return this.updateImpl();    
  }

  @Override
  public synchronized Future<Boolean> updateAsync() {
    final Future<Boolean> task;
    // reuse the running update task if any
    if (this.mUpdateTask == null 
        || this.mUpdateTask.isDone()) {
      this.mUpdateTask = this.mExecutor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return updateImpl();
        }
      });
      task = this.mUpdateTask;
    } else {
      task = this.mUpdateTask;
    }
    return task;
  }

  @Override
  public IMobileWeblab getWeblab(String weblabName) throws IllegalArgumentException,
      IllegalStateException {
   IMobileWeblab weblab;
    if(weblabName == null) {
      throw new IllegalArgumentException("weblabName can't be null");
    }
    if(weblabName.isEmpty()) {
      throw new IllegalArgumentException("weblabName can't be empty");
    }
    // Unregistered names are rejected, with an error metric, before any lookup, so the repository
    // is only queried for registered weblabs.
    if(!this.mClientAttributes.getWeblabs().containsKey(weblabName)) {
      String errorMessage = "No registered weblab for " + weblabName;
      MobileWeblabMetricTask.logErrorMetric("WeblabClientBaseGetWeblabNotRegistered",
          errorMessage, this.mClientAttributes.getIdentifier());
      throw new IllegalStateException(errorMessage);
    }

    // A locked treatment wins and is returned without taking the read lock; it skips the
    // default-treatment publisher and the success metrics.
    if(this.mLockedTreatments.containsKey(weblabName)) {
      MobileWeblabMetricTask.logMetric("WeblabClientBaseGetWeblabLockedWeblab",
          this.mClientAttributes.getIdentifier());
      weblab = new WeblabBase(this.mLockedTreatments.get(weblabName), this.mSessionInfo,
          this.mCustomerInfo, this.mExecutor, this.mProxy, this.mClientAttributes.getIdentifier());
    } 
    else {
      this.mReadWriteLock.readLock().lock();
      try {
        TreatmentAssignment treatmentAssignment = this.mRepository.getTreatmentAssignment(weblabName);
        weblab = new WeblabBase(treatmentAssignment, this.mSessionInfo, this.mCustomerInfo,
          this.mExecutor, this.mProxy, this.mClientAttributes.getIdentifier());
        // Each treatment served from the repository is handed to the default-treatment publisher
        // before the success metric is recorded.
        this.mDefaultMetricPublisher.checkAndPublishdDefaultWeblabRecorded(treatmentAssignment);
        //Record a metric for the success of retrieval of the Treatment Assignment from the system
        //If periodic metric reporting is disabled, use logMetric, else increment the periodic metric
        if(PlatformWeblabsGlobalState.isPeriodicMetricReportingDisabled())
        {
          MobileWeblabMetricTask.logMetric("WeblabClientBaseGetWeblabSuccess_", 
              this.mClientAttributes.getIdentifier());
        }
        else
        {
          MobileWeblabMetricTask.incrementPeriodicMetric("WeblabClientBaseGetWeblabSuccess_", 
              this.mClientAttributes.getIdentifier(), 1.0);
        }
      }
      catch(IllegalArgumentException e) {
        //If IllegalArgumentException was thrown by the repository while retrieving a 
        //TreatmentAssignment marks a failure. Going to log an error metric for failure and
        //rethrow the exception
        MobileWeblabMetricTask.logErrorMetric("WeblabClientBaseGetWeblabFailure", 
            e.getMessage(), this.mClientAttributes.getIdentifier());
        // The error metric is logged before rethrowing; the finally block still releases the read
        // lock.
        throw e;
      }
      finally {
        this.mReadWriteLock.readLock().unlock();
      }
    }
    return weblab;
  }
  
  @Override
  public void lockWeblab(String weblab, String treatment) {
    if (weblab == null || weblab.isEmpty()) {
      throw new IllegalArgumentException("weblab can't be null nor empty");
    }
    if (!this.mClientAttributes.getWeblabs().containsKey(weblab)) {
      throw new IllegalStateException("given weblab is not registered");
    }
    // the locked treatment is the one given by the client
    TreatmentAssignment t = createDefaultTreatment(weblab, treatment);
    t.setLocked(true);
    this.mLockedTreatments.put(t.getWeblabName(), t);
  }
  
  @Override
  public void unlockWeblab(String weblab) {
    if (weblab == null || weblab.isEmpty()) {
      throw new IllegalArgumentException("weblabName can't be null nor empty");
    }
    // Unlocking a name that was never locked does nothing.
    if (this.mLockedTreatments.containsKey(weblab)) {
      this.mLockedTreatments.remove(weblab);
    }
  }
  
  /* (non-Javadoc)
   * @see com.amazon.weblab.mobile.IMobileWeblabClient#setSessionId(java.lang.String)
   */
  @Override
  public void setSessionId(String session) throws IllegalArgumentException {
    // Keeps the current marketplace, so only a new session id triggers a reset.
    SessionInfo info = new SessionInfo(session, this.mSessionInfo.getMarketplaceId());
    this.setSessionInfo(info);
  }
  
  /* (non-Javadoc)
   * @see com.amazon.weblab.mobile.IMobileWeblabClient#setMarketplaceId(java.lang.String)
   */
  @Override
  public void setMarketplaceId(String marketplaceId)
      throws IllegalArgumentException {
    // Keeps the current session id, so only a new marketplace triggers a reset.
    SessionInfo info = new SessionInfo(this.mSessionInfo.getSessionId(), marketplaceId);
    this.setSessionInfo(info);
  }
  
  /* (non-Javadoc)
   * @see com.amazon.weblab.mobile.IMobileWeblabClient#isWeblabLocked(java.lang.String)
   */
  @Override
  public boolean isWeblabLocked(final String weblab) {
    return this.mLockedTreatments.containsKey(weblab);
  }
  
  /**
   * Receives assignments the proxy reports as mismatched, along with the session used to trigger
   * them. They go through pushAll, so they are dropped if the session has since changed, and any
   * exception is swallowed there.
   */
  private class ServiceListener implements ITriggerRequestListener {    
    /* (non-Javadoc)
     * @see com.amazon.weblab.mobile.service.ITriggerRequestListener#notifyMismatchAllocation(
     * com.amazon.weblab.mobile.model.SessionInfo, 
     * com.amazon.weblab.mobile.model.CustomerInfo, java.util.Map)
     */
    @Override
    public void notifyMismatchAllocation(final SessionInfo sessionInfoUsedToTrigger,
        final CustomerInfo customerInfo,
        final Map<String, TreatmentAssignment> treatments) {
      try {
        WeblabClientBase.this.pushAll(sessionInfoUsedToTrigger, customerInfo, treatments);
      } catch (MobileWeblabException e) {
        // exceptions are not propagated to the caller
      }
    }
  }
  
  /**
   * Every refresh callback, whether for one treatment, several or all, starts a full updateAsync
   * rather than a targeted fetch. Misses that arrive close together share the running task, yet
   * each one still logs a refresh metric.
   */
  private class CacheListener implements ICacheRefresher {
    private void recordRefresh() {
      MobileWeblabMetricTask.logMetric("WeblabClientBaseCacheListenerRefreshOnCacheMiss",
                                   WeblabClientBase.this.mClientAttributes.getIdentifier());
    }
    
    @Override
    public void refreshTreatment(TreatmentAssignment treatment) {
      WeblabClientBase.this.updateAsync();  
      recordRefresh();
    }

    @Override
    public void refresh() {
      WeblabClientBase.this.updateAsync();
      recordRefresh();
    }

    @Override
    public void refreshTreatment(Collection<TreatmentAssignment> treatmentAssignments) {
      WeblabClientBase.this.updateAsync(); 
      recordRefresh();
    }
  }
}
