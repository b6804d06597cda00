/*
 * Brokers ICC request intents and delegation objects while the IccManager is still being created
 * on a background thread. Until onServiceReady runs, incoming requests are kept in an
 * insertion-ordered map keyed by calling container, and state changes go to a local IccState and
 * listener set. onServiceReady installs the manager, moves the listeners and the buffered state
 * onto it, and injects it into any delegation objects already handed out. It then sets up the
 * InterDeviceManager, drains the queue unless a caller has locked it, and wakes threads blocked
 * waiting for the manager. A locked queue stays filled until processPendingRequests clears the
 * lock.
 */
package com.solmetro.gt.icc.delegation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solmetro.gt.icc.ActivationDelegationClient;
import com.solmetro.gt.icc.ActivationDelegationServer;
import com.solmetro.gt.icc.AuthDelegationClient;
import com.solmetro.gt.icc.AuthDelegationServer;
import com.solmetro.gt.icc.ContainerControl;
import com.solmetro.gt.icc.Config;
import com.solmetro.gt.icc.IccController;
import com.solmetro.gt.icc.IccIntentParser;
import com.solmetro.gt.icc.IccRequest;
import com.solmetro.gt.icc.IccState;
import com.solmetro.gt.icc.ServiceClient;
import com.solmetro.gt.icc.ServiceServer;
import com.solmetro.gt.icc.StateListener;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class IccControllerImpl implements IccRequestQueue, IccController
{
    private static final String TAG = IccControllerImpl.class.getSimpleName();
    private Context context;
    private Config config;
    /**
     * Set once, in onServiceReady. It decides whether listener, state and intent calls go to the
     * manager or to the local fallbacks.
     */
    private boolean ready = false;
    /**
     * Set by onReceivedIntent when a non-ACT_REQ request asks for a lock; while set, later
     * requests are queued. It is cleared only in processPendingRequests.
     */
    private boolean queueLocked = false;
    private IccManager iccManager = null;
    private InterDeviceManager interDeviceIcc = null;
    private ActivationDelegationClientImpl activationDelegationClient = null;
    private ActivationDelegationServerImpl activationDelegationServer = null;
    /**
     * Static, so a lazily created instance is shared by every controller in the process.
     */
    private static AuthDelegationClientImpl authDelegationClient = null;
    private static AuthDelegationServerImpl authDelegationServer = null;
    private ServiceClient authRelayClient = null;
    private ServiceServer authRelayServer = null;
    private InterDeviceContainerControl containerControl = null;
    private InterDeviceAuthAdapter interDeviceAdapter = null;
    private MessageSender policyChecker = null;
    /**
     * Keyed by calling container, so each container has at most one pending request. Re-putting an
     * existing key keeps that key's original position in iteration order.
     */
    private LinkedHashMap<String, QueuedIntent> pendingIntents;
    /**
     * Holds listeners added before the manager exists; onServiceReady moves them to the manager
     * and clears this set.
     */
    private Set<StateListener> stateListeners;
    /**
     * Stands in for the manager's state until ready. It starts at 0 and is reset to 0 once its
     * value has been handed to the manager.
     */
    private IccState state;
    /**
     * Identity hash of the last intent passed to onReceivedIntent, so a second delivery of the
     * same Intent object is recognised.
     */
    private int lastIntentHash;
    /**
     * Kept so that a value set before the manager exists can be applied in onServiceReady.
     */
    private String containerName = null;
    /**
     * Monitor that waitForIccManager waits on and that onServiceReady notifies.
     */
    private Object readyLock = new Object();

    /**
     * Pairs a request with its caller component so it can later be replayed to
     * processIncomingIntent exactly as it arrived.
     */
    final class QueuedIntent
    {
        public Intent intent;
        public ComponentName componentName;
    }

    /**
     * Runs off the constructing thread. It obtains the IccManager for the context and config, then
     * hands it to onServiceReady on the enclosing controller.
     */
    final class IccManagerCreateTask implements Runnable
    {
        private Context context;

        public IccManagerCreateTask(Context context)
        {
            this.context = context;
        }

        @Override
        public final void run()
        {
            GTLog.log(16, IccControllerImpl.TAG, " IccManagerCreateTask().run() IN");
            IccManager iccMan = IccManager.getInstance(context, IccControllerImpl.this.config);
            GTLog.log(16, IccControllerImpl.TAG, " IccManagerCreateTask().run() IccManager.getInstance() returned");
            onServiceReady(iccMan);
            GTLog.log(16, IccControllerImpl.TAG, " IccManagerCreateTask().run() OUT");
        }
    }

    /**
     * The context and config are stored before the creator thread starts, so the thread can read
     * config through the outer instance.
     */
    public IccControllerImpl(Context context, Config config)
    {
        GTLog.log(16, IccControllerImpl.TAG, " ICCControllerImpl() IN");        

        this.context = context;
        this.config = config;
        pendingIntents = new LinkedHashMap<String, QueuedIntent>();
        stateListeners = new HashSet<StateListener>();
        state = new IccState();
        state.setState(0);
        GTLog.log(16, TAG, " ICCControllerImpl() starting creator thread...");
        // Started last, so every collection and the initial state exist before onServiceReady can
        // run.
        new Thread(new IccManagerCreateTask(context)).start();
        GTLog.log(16, TAG, " ICCControllerImpl() OUT");
    }

    /**
     * Creates the client lazily. If the manager is not ready yet, onServiceReady injects it later;
     * both methods synchronize on this, so one of them always sees the other's work.
     */
    @Override
    public final synchronized AuthDelegationClient getAuthDelegationClient()
    {
        GTLog.log(16, TAG, " getAuthDelegationClient() IN");
        if (authDelegationClient == null) {
            authDelegationClient = new AuthDelegationClientImpl();
            if (iccManager != null)
            {
                authDelegationClient.setIccManager(iccManager);
            }
        }
        GTLog.log(16, TAG, " getAuthDelegationClient() OUT");
        return authDelegationClient;
    }

    @Override
    public final synchronized AuthDelegationServer getAuthDelegationServer()
    {
        GTLog.log(16, TAG, " getAuthDelegationServer() IN");
        // Uses the same lazy-create-then-inject scheme as the auth client.
        if (authDelegationServer == null) {
            authDelegationServer = new AuthDelegationServerImpl();
            if (iccManager != null)
            {
                authDelegationServer.setIccManager(iccManager);
            }
        }
        GTLog.log(16, TAG, " getAuthDelegationServer() OUT");
        return authDelegationServer;
    }

    @Override
    public final synchronized ActivationDelegationClient getActivationDelegationClient()
    {
        GTLog.log(16, TAG, " getActivationDelegationClient() IN");
        // Uses the same lazy scheme; onServiceReady fills in the manager if it arrives later.
        if (activationDelegationClient == null) {
            activationDelegationClient = new ActivationDelegationClientImpl();
            if (iccManager != null)
            {
                activationDelegationClient.setIccManager(iccManager);
            }
        }
        GTLog.log(16, TAG, " getActivationDelegationClient() OUT");
        return activationDelegationClient;
    }

    @Override
    public final synchronized ActivationDelegationServer getActivationDelegationServer()
    {
        GTLog.log(16, TAG, " getActivationDelegationServer() IN");
        // Uses the same lazy scheme as the other three delegation getters.
        if (activationDelegationServer == null) {
            activationDelegationServer = new ActivationDelegationServerImpl();
            if (iccManager != null)
            {
                activationDelegationServer.setIccManager(iccManager);
            }
        }
        GTLog.log(16, TAG, " getActivationDelegationServer() OUT");
        return activationDelegationServer;
    }
    
    @Override
    public final ServiceClient getServiceClient()
    {
        // Blocks until both managers exist, because the relay captures them at construction and
        // never updates them.
        waitForIccManager();
        if (authRelayClient == null) {
            authRelayClient = new AuthRelayClient(iccManager, interDeviceIcc);
        }
        return authRelayClient;
    }

    @Override
    public final ServiceServer getServiceServer()
    {
        // Must wait for the same reason as getServiceClient.
        waitForIccManager();
        if (authRelayServer == null) {
            authRelayServer = new AuthRelayServer(iccManager, interDeviceIcc);
        }
        return authRelayServer;
    }

    @Override
    public final ContainerControl getInterDeviceContainerControl()
    {
        GTLog.log(16, TAG, " getInterDeviceContainerControl() IN");
        // Needs only the context, so unlike the relays it does not wait for the manager.
        if (containerControl == null) {
            containerControl = new InterDeviceContainerControl(context);
        }
        GTLog.log(16, TAG, " getInterDeviceContainerControl() OUT");
        return containerControl;
    }
    
    /**
     * Returns only after both iccManager and interDeviceIcc are set. Interruptions are swallowed
     * and the loop continues, and the 20-second timeout makes the loop re-check periodically even
     * without a notify.
     */
    private void waitForIccManager()
    {
        synchronized(readyLock)
        {
            while ( iccManager == null || interDeviceIcc == null)
            {
                try
                { 
                    readyLock.wait(20000);
                } catch (InterruptedException e){}
            }
        }
    }

    /**
     * Informs if the specified container authentication delegate application is allowed by the policy checker.
     */
    @Override
    public final boolean isAuthDelegateAppAllowed(String authDelegationContainerName)
    {
        // Waits because policyChecker is created in onServiceReady.
        waitForIccManager();
        return policyChecker.getAppPolicy(authDelegationContainerName).isAllowed();
    }

  
    /**
     * Unlocks the icc request queue and processes any pending intents,
     * unless the ICC manager is still processing a request.
     * 
     */
    @Override
    public final synchronized void processPendingRequests()
    {
        GTLog.log(16, TAG, " processPendingRequests() IN");
        // The lock is cleared even when draining is deferred; later requests then go to the
        // manager directly.
        queueLocked = false;

        IccState mgrState = getState();
        // Only states 2 and 3 defer draining. In that case the entries stay queued until
        // processQueue or a later call here.
        if (mgrState.getState() != 2 && mgrState.getState() != 3) {
            GTLog.log(16, TAG, "+ processPendingRequests() IccMan not procesing ICC so process queue immidiately");
            processIccRequestQueue();
        } else {
            GTLog.log(16, TAG, "+ processPendingRequests() IccMan still processing ICC so defer pending processing");
        }
        GTLog.log(16, TAG, "- processPendingRequests()");
        GTLog.log(16, TAG, " processPendingRequests() OUT");
    }

    /**
     * Replays each entry to the manager in insertion order and removes it through the iterator. It
     * needs iccManager to be set; both callers hold this object's monitor.
     */
    private void processIccRequestQueue() {
        // Entry set ensures we iterate hashmap in insert order
        Iterator<Map.Entry<String, QueuedIntent>> it = pendingIntents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, QueuedIntent> pair = it.next();
            QueuedIntent queuedIntent = pair.getValue();
            GTLog.log(16, TAG, " processIccRequestQueue() processing queued intent: " + queuedIntent.toString());
            iccManager.processIncomingIntent(queuedIntent.intent, queuedIntent.componentName);
            it.remove(); // avoids a ConcurrentModificationException
       }
    }


    @Override
    public final void setAuthDelegateApp(String containerName)
    {
        // Stored even when the manager is absent, so onServiceReady can apply it later.
        this.containerName = containerName;
        if (iccManager != null)
        {
            iccManager.setAuthDelegateApp(this.containerName);
        }
    }

    @Override
    public final void addStateListener(StateListener stateListener)
    {
        // Before ready, the listener is buffered and moved to the manager in onServiceReady.
        if (ready) {
            iccManager.addIccManagerStateListener(stateListener);
        } else {
            stateListeners.add(stateListener);
        }
    }

    @Override
    public final void removeStateListener(StateListener stateListener)
    {
        if (ready) {
            iccManager.removeIccManagerStateListener(stateListener);
        } else {
            stateListeners.remove(stateListener);
        }
    }

    @Override
    public final IccState getState()
    {
        // Before ready this is the local IccState, which onReceivedIntent updates for saved
        // requests.
        return ready ? iccManager.getIccManagerState() : state;
    }

    /**
     * Passes an ICC response intent to the ICC manager once it is ready.
     * 
     */
    @Override
    public final synchronized void onReceivedIntentResponse(Intent iccResponseIntent, ComponentName callingContainerComponentName)
    {
        GTLog.log(16, TAG, " onReceivedIntentResponse() IN");
        // A response arriving before ready is neither queued nor processed.
        if (ready) {
            iccManager.processIncomingIntent(iccResponseIntent, callingContainerComponentName);
        }
        GTLog.log(16, TAG, " onReceivedIntentResponse() OUT");
    }


    /**
     * Returns true when the request was stored in the queue or is a repeat of the last Intent
     * object. It returns false when the request was processed immediately or rejected because
     * another request from the same container is already pending.
     */
    @Override
    public final synchronized boolean onReceivedIntent(Intent iccRequestIntent, boolean lockRequestQueue, ComponentName callingContainerComponentName)
    {
        boolean saved = false;
        // Default state applied when a saved request is not FRONT, STREAM_PUSH or CON_REQ.
        int iccState = 1;
        GTLog.log(16, TAG, " onReceivedIntent() IN");    
        
        // Compares object identity via the identity hash, so only the same Intent instance is
        // treated as a repeat, not an equal copy.
        if (lastIntentHash != System.identityHashCode(iccRequestIntent) )
        {
            GTLog.log(16, TAG, " onReceivedIntent() - new intent\n");
            lastIntentHash = System.identityHashCode(iccRequestIntent);
            
            String cc = null;
            // With a component, ComponentName.toString() gives "ComponentInfo{com.a/com.a.B}", and
            // cutting at the last "/" yields the key "ComponentInfo{com.a". Without a component,
            // the key falls back to the EXTRA_CC string extra.
            String callingContainerName = callingContainerComponentName == null ? null : callingContainerComponentName.toString();
            if (callingContainerName == null) 
            {
                cc = iccRequestIntent.getExtras().getString(Intent.EXTRA_CC);
            }
            else 
            {
                cc = callingContainerName.substring(0, callingContainerName.lastIndexOf("/"));
            }

            String requestId = null;
            if (IccIntentParser.isIccIntent(iccRequestIntent))
            {
                requestId = IccIntentParser.getRequestId(iccRequestIntent.getData());
            }

            // Starts from the current lock, so once locked, every later request other than ACT_REQ
            // is queued.
            boolean lockQueueRequired = queueLocked; //don't lock if its already locked
            // ACT_REQ always bypasses the queue, even when it asks for a lock or the queue is
            // already locked.
            if ("ACT_REQ".equals(requestId))
            {
                lockQueueRequired = false;
            } 
            else if(lockRequestQueue)
            {
                queueLocked = true;
                lockQueueRequired = true;
            }
            
            //save intent for later processing via stored intent queue
            if (lockQueueRequired)
            {
                GTLog.log(16, TAG, " onReceivedIntent() saving for later processing because of lock");
                QueuedIntent queuedIntent = new QueuedIntent();
                queuedIntent.intent = iccRequestIntent;
                queuedIntent.componentName = callingContainerComponentName;
                // put replaces any pending entry for this container; the next lines restore the
                // older one, so by default the earlier request wins.
                QueuedIntent existing = pendingIntents.put(cc, queuedIntent);
                if (existing != null)
                {
                    GTLog.log(16, TAG, "onReceivedIntent() already saved");
                    pendingIntents.put(cc, existing);
                    Uri uri = existing.intent.getData();
                    String oldRequestId = IccIntentParser.getRequestId(uri);

                    // A new request replaces the pending one only when both are CON_REQ and
                    // isSameRequest agrees. In every other collision the new request is dropped
                    // and false is returned.
                    if ("CON_REQ".equals(requestId) && oldRequestId.equals("CON_REQ"))
                    {
                        if (isSameRequest(existing.intent, queuedIntent.intent))
                        {
                            // Removing before putting moves the replacement to the end of
                            // insertion order, so it is processed after requests from other
                            // containers.
                            existing = pendingIntents.remove(cc);
                            if (existing == null)
                            {
                                GTLog.log(12, TAG, "onReceivedIntent() could not save as pre-exists");
                            }
                            else
                            {
                                existing = pendingIntents.put(cc, queuedIntent);
                                if (existing != null)
                                {
                                    GTLog.log(12, TAG, "onReceivedIntent() could not save");
                                }
                                else
                                {
                                    GTLog.log(16, TAG, "onReceivedIntent() saved for later");
                                    saved = true;
                                }
                            }
                        }                            
                        else
                        {
                            saved = false;
                        }
                    }
                }
                else
                {
                    saved = true;
                }
            }
            else if(ready)
            {
                GTLog.log(16, TAG, " onReceivedIntent() processing right away");
                // Handed straight to the manager; saved stays false.
                iccManager.processIncomingIntent(iccRequestIntent, callingContainerComponentName);
            }
            else
            {
                GTLog.log(16, TAG, " onReceivedIntent() saving for later processing");
                QueuedIntent queuedIntent = new QueuedIntent();
                queuedIntent.intent = iccRequestIntent;
                queuedIntent.componentName = callingContainerComponentName;
                // Not ready and not locked: the request overwrites any pending one from the same
                // container and keeps that key's position.
                pendingIntents.put(cc, queuedIntent);
                saved = true;
            }
            
            if(saved)
            {
                // For example, a saved STREAM_PUSH sets state 7, and a saved request with no
                // request id sets state 1.
                if ("FRONT".equals(requestId)) 
                {
                    iccState = 6;
                } 
                else if ("STREAM_PUSH".equals(requestId)) 
                {
                    iccState = 7;
                } 
                else if ("CON_REQ".equals(requestId)) 
                {
                    iccState = 8;
                }        
                if (ready) 
                {
                    iccManager.setIccManagerState(iccState);
                } 
                else 
                {
                    // Before ready, buffered listeners are notified directly, since no manager
                    // exists to do it.
                    state.setState(iccState);
                    Iterator<StateListener> iterator = stateListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onStateUpdate(state);
                    }
                }
            }
            GTLog.log(16, TAG, " onReceivedIntent() OUT res=" + saved);
        } 
        else 
        {
            GTLog.log(16, TAG, " onReceivedIntent() - previously processed intent\n");
            GTLog.log(16, TAG, " onReceivedIntent() OUT 1");
            return true;
        }
        return saved;
    }
    
    /**
     * Both requests must share caller name, content type and path, and both must carry a non-null
     * serverPublic and an authorize value equal to Boolean true. A String "true" does not match,
     * so such a request is never treated as the same.
     */
    private static boolean isSameRequest(Intent a, Intent b)
    {
        boolean sameRequest = false;
        IccRequest reqA = IccIntentParser.parseRequest(a, null);
        IccRequest reqB = IccIntentParser.parseRequest(b, null);

        sameRequest = reqA.callerName.equals(reqB.callerName) && reqA.contentType.equals(reqB.contentType) && reqA.path.equals(reqB.path);
        if (sameRequest) {
            sameRequest = reqA.params.containsKey("serverPublic") && reqB.params.containsKey("serverPublic")
                    && reqA.params.containsKey("authorize") && reqB.params.containsKey("authorize")
                    && reqA.params.get("authorize").equals(true) && reqB.params.get("authorize").equals(true)
                    && reqA.params.get("serverPublic") != null && reqB.params.get("serverPublic") != null;
        }

        return sameRequest;
    }

    /**
     * The manager and ready are published under readyLock. waitForIccManager also needs
     * interDeviceIcc, which is set further down, so waiters cannot proceed until the whole wiring
     * is done and notifyAll runs.
     */
    public final synchronized void onServiceReady(IccManager iccManagerInstance)
    {
        GTLog.log(16, TAG, "serviceReady() IN");

        synchronized (readyLock) {
            iccManager = iccManagerInstance;
            iccManager.setAuthDelegateApp(containerName);
            // Passes this controller, which implements IccRequestQueue, to the manager.
            iccManager.setSideChannelDispatcher(this);
            ready = true;
            policyChecker = new MessageSender(context);
        }
        
        // The same MessageSender is used as the URL resolver, as the policy source for the
        // InterDeviceManager and for isAuthDelegateAppAllowed.
        iccManager.setUrlResolver(policyChecker);
        {            
            // transfer any listeners added before the connection
            Iterator<StateListener> iterator = stateListeners.iterator();
            while (iterator.hasNext()) {
                StateListener stateListener = iterator.next();
                iccManager.addIccManagerStateListener(stateListener);
            }
            stateListeners.clear();

            // The buffered state is handed over before the local copy is reset, because getState
            // now reads the manager.
            iccManager.setIccManagerState(state.getState());
            state.setState(0);
        
            // Delegation objects created before ready were built without a manager and receive it
            // here.
            if (authDelegationServer != null) {
                authDelegationServer.setIccManager(iccManager);
            }
            
            if (authDelegationClient != null) {
                authDelegationClient.setIccManager(iccManager);
            }
            
            if (activationDelegationServer != null)
            {
                activationDelegationServer.setIccManager(iccManager);
            }
            if (activationDelegationClient != null)
            {
                activationDelegationClient.setIccManager(iccManager);
            }
            
            interDeviceIcc = InterDeviceManager.getInstance(context);
            iccManagerInstance.setInterDeviceManager(interDeviceIcc);
            interDeviceIcc.setup(iccManager, policyChecker);
            
            //Register static activity events
            IccActivity.registerController(this);
        }
        
        // If a caller locked the queue before ready, the queued requests wait for
        // processPendingRequests.
        if(!queueLocked){
            // process any outstanding intents
            processPendingRequests();
        } else {
            GTLog.log(16, TAG, " serviceReady() - queue is locked. size=" + pendingIntents.size());
        }
        synchronized (readyLock) {
            // Runs last, after interDeviceIcc is set, so woken waiters find both managers present.
            readyLock.notifyAll();
        }
        GTLog.log(16, TAG, "serviceReady() OUT");
    }

    /**
     * Returns whether no intents are waiting in the request queue.
     */
    @Override
    public synchronized boolean isIccRequestQueueEmpty()
    {
        GTLog.log(16, TAG, "isIccRequestQueueEmpty() IN");
        int queueSize = pendingIntents.size();
        GTLog.log(16, TAG, "isIccRequestQueueEmpty() Queue size =" + queueSize);
        GTLog.log(16, TAG, "isIccRequestQueueEmpty() OUT");
        return queueSize == 0;
    }

    /**
     * @return boolean representing the current state of the request queue lock.
     */
    @Override
    public synchronized boolean isIccRequestQueueLocked()
    {   
        GTLog.log(16, TAG, "isIccRequestQueueLocked() - queue locked = " + queueLocked);
        return queueLocked;
    }
    
    
    @Override
    public synchronized void processQueue()
    {
        GTLog.log(16, TAG, "processQueue() Queue IN");
        
        processIccRequestQueue();
        
        GTLog.log(16, TAG, "processQueue() Queue OUT");
        
    }
    
    @Override
    public synchronized void queueIntent(Intent iccRequestIntent, ComponentName callingContainerComponentName)
    {
        GTLog.log(16, TAG, " onReceivedIntent() queing for later processing"); 
       
        String cc = null;
        String callingContainerName = callingContainerComponentName == null ? null : callingContainerComponentName.toString();
        if (callingContainerName == null)
        {
            cc = iccRequestIntent.getExtras().getString(Intent.EXTRA_CC);
        }
        else
        {
            cc = callingContainerName.substring(0, callingContainerName.lastIndexOf("/"));
        }
        
        QueuedIntent queuedIntent = new QueuedIntent();
        queuedIntent.intent = iccRequestIntent;
        queuedIntent.componentName = callingContainerComponentName;
        pendingIntents.put(cc, queuedIntent);
    }
}
