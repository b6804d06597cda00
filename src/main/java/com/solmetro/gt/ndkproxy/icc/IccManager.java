/*
 * Connects this app to its peer apps for request, reply, authorization and activation traffic. It
 * binds to a local service and posts task objects to it through a Messenger. Outgoing requests and
 * replies go to an inter-device manager, or to socket-like connections kept in
 * IccConnectionRegistry; while a connection is still being set up, they wait in pending lists.
 * Incoming side-channel messages (CON_REQ, CON_RESP, ACT_REQ, ACT_RESP, STREAM_PUSH, FRONT and
 * inter-device types) are dispatched by onSideChannelData to matching handlers, and those handlers
 * update the state that listeners observe. The instance must first be created through
 * getInstance(Context, Config), which blocks until the service binds; only then does the
 * no-argument getInstance work.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.buffer.CharArrayBuffer;
import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.icc.ActivationClientListener;
import com.solmetro.gt.icc.ActivationServerListener;
import com.solmetro.gt.icc.Config;
import com.solmetro.gt.icc.ErrorCallback;
import com.solmetro.gt.icc.IccState;
import com.solmetro.gt.icc.InfoProvider;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.icc.ReplyPreference;
import com.solmetro.gt.icc.ReplyPreference.ForegroundPreference;
import com.solmetro.gt.icc.ServerAuthListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.StateListener;
import com.solmetro.gt.icc.DomainSuffixes;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.protocol.ConnectRequest;
import com.solmetro.gt.protocol.ConnectResponse;
import com.solmetro.gt.protocol.IccResolution;
import com.solmetro.gt.gfe.util.GfePackage;
import com.solmetro.gt.gfe.util.GfePackageResolver;
import com.solmetro.gt.icc.delegation.IccRequestQueue;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.util.ForegroundChecker;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IccManager is a singleton class which manages all aspects of the ICC.
 * It provides the client and server side APIs for sending messages or authorizing.
 * It maintains references to registered listeners, the messenger which lets it communicate with the
 * Icc Service, and other state.
 *
 */
public final class IccManager
  implements Application.ActivityLifecycleCallbacks
{
  /**
   * Singleton assigned only by getInstance(Context, Config); nothing in this class clears it.
   */
  private static IccManager instance;
  private Context context;
  /**
   * The listener fields below are package-visible, and the public setters accept each one only
   * while it is still null.
   */
  InfoProvider clientListener;
  ServiceListener serverListener;
  ErrorCallback clientAuthListener;
  ServerAuthListener serverAuthListener;
  ActivationClientListener activationClientListener;
  ActivationServerListener activationServerListener;

  /**
   * Keyed by application name and filled by closeConnection with the peer's certificate: the
   * server certificate if we were the client, otherwise the client certificate. sendToLocal reads
   * it to decide whether a reconnect can use STREAM_PUSH. It is static, so entries outlive the
   * connections that produced them.
   */
  private static Map<String, byte[]> certificateCache = new HashMap<>();
  /**
   * Filled by closeConnection with each connection's enterprise-user-match flag, and read back by
   * sendToLocal and processStreamPush when a new connection to the same application is set up; a
   * missing entry is treated as false.
   */
  private static Map<String, Boolean> userMatchCache = new HashMap<>();
  /**
   * Holds activity toString() keys added on resume and removed on pause; a non-empty map means
   * some activity of this app is resumed, which serves as the fallback foreground test when
   * ForegroundChecker reports background.
   */
  private static Map<String, Boolean> foregroundActivities = new HashMap<>();
  /**
   * Guarded by stateLock, like state itself; setIccManagerState posts one update task per entry.
   */
  private Set<StateListener> stateListeners;
  private IccState state;
  private Messenger messenger;
  /**
   * serviceBound and serviceConnected are written under bindLock by the ServiceConnection;
   * serviceConnected is the wake-up flag that instigateServiceBinding waits on and then resets,
   * and serviceBound gates every side-channel send.
   */
  private boolean serviceBound;
  private boolean serviceConnected;
  private Config config;
  /**
   * Compared by prefix (startsWith) against the sender package in processConReq and against the
   * caller app in processConResp.
   */
  private String authDelegateApp;
  /**
   * Incremented by nextRequestId and embedded in the ids built by sendToLocal; it is never reset,
   * so ids stay distinct for the life of the instance.
   */
  private int requestCounter;

  /**
   * Requests and replies parked while their target connection is not yet connected; QueueProcessor
   * drains both lists after onClientConnected or onServerConnected.
   */
  private ArrayList< PendingRequest > pendingRequests = new ArrayList< PendingRequest >( 4 );
  private ArrayList< PendingReply > pendingReplies = new ArrayList< PendingReply >( 4 );
  /**
   * Set to true before a QueueProcessor thread starts and back to false when its run ends, so
   * startQueueProcessor does not start a second thread while one is still draining.
   */
  volatile boolean queueRunning = false;

  /**
   * stateLock guards state and stateListeners, replyLock serializes listener callbacks for
   * incoming messages, metadata and errors, and attachmentLock serializes
   * onReadyToSendAttachmentData.
   */
  private Object stateLock = new Object();
  private Object replyLock = new Object();
  private Object attachmentLock = new Object();
  /**
   * Key-agreement containers keyed by peer name: created when an authorize CON_REQ arrives (keyed
   * by service) and when an ACT_REQ arrives (keyed by package); read by processConResp,
   * processActResp and sendActResponse; removeConnection drops the entry for its target.
   */
  private static final HashMap< String, GTContainerCrypto > cryptoContainers = new HashMap< String, GTContainerCrypto >();
  /**
   * This class only reads this map, as the second try in processConResp when the primary container
   * cannot decrypt; getBackupCryptoContainers exposes it to the package.
   */
  private static final HashMap< String, GTContainerCrypto > backupCryptoContainers = new HashMap< String, GTContainerCrypto >();
  /**
   * Maps a request id to the target whose bringToFront failed after the request was already sent;
   * popRequestApp takes the entry out so QueueProcessor can retry FRONT.
   */
  private static final HashMap< String, String > requestApps = new HashMap< String, String >();
	
  /**
   * Static monitor for the bind handshake between instigateServiceBinding and the
   * ServiceConnection callbacks.
   */
  private static final Object bindLock = new Object();

  private static final String TAG = IccManager.class.getSimpleName ();

  /**
   * Resolves targets to IccResolution and sends side-channel messages; most send and receive paths
   * dereference it, so it must be set before traffic starts.
   */
  MessageSender urlResolver;
  /**
   * Handles every target for which InterDeviceUtils.isInterDeviceAddress is true, for sends,
   * replies and incoming inter-device types.
   */
  InterDeviceManager interDeviceManager;
  /**
   * Queue of incoming intents; onSideChannelData consults it in its finally block and
   * dispatchIntent feeds it, so it must be set before either runs.
   */
  private IccRequestQueue sideChannelDispatcher;

  
  /**
   * Tracks the binding state of the Icc Service and wakes up the thread waiting for the binding.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // The messenger is assigned before the synchronized block, and the lock hand-off makes it
    // visible to the thread woken in instigateServiceBinding.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      GTLog.log(16, TAG, "IccManager.ServiceConnection.onServiceConnected() IN\n");
      
      messenger = new Messenger(binder);

      synchronized (bindLock)
      {
        serviceConnected = true;
        serviceBound = true;
        // A single notify is enough because only the thread inside instigateServiceBinding waits
        // on bindLock.
        bindLock.notify();
      }
      
      GTLog.log(16, TAG, "IccManager.ServiceConnection.onServiceConnected() OUT\n");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      GTLog.log(16, TAG, "IccManager.ServiceConnection.onServiceDisconnected() - Service stopped.\n");
      
      // Once this runs, serviceBound becomes false, so sendRequestUsingV2 and sendResponseUsingV2
      // throw SERVICES_GENERAL before reaching the messenger.
      messenger = null;

      synchronized (bindLock)
      {
        // serviceConnected is set here too, so a thread still waiting in instigateServiceBinding
        // wakes up and returns with serviceBound false.
        serviceConnected = true;
        serviceBound = false;
        bindLock.notify();
      }
    }
  };


  private IccManager()
  {
  }

  /**
   * Binding happens first and blocks the calling thread until a ServiceConnection callback fires;
   * the listener set and state are created afterwards, and the binding code does not touch them.
   */
  private IccManager(Context context, Config attr)
  {
    this.context = context;
    this.config = attr;
    instigateServiceBinding();

    stateListeners = new HashSet< StateListener >();
    state = new IccState();
  }

  /**
   * Creates the IccManager if needed and returns it.
   *
   * @param context the context used to bind the Icc Service
   * @param attr configuration attributes
   * @return instance The IccManager instance
   */
  public synchronized static IccManager getInstance(Context context, Config attr)
  {
    GTLog.log(16, TAG, "+ getInstance(c,a)\n");

    // Only the first call uses its arguments; every later call returns the existing instance and
    // ignores both context and attr.
    if (instance == null){
      instance = new IccManager(context, attr);
      // Lifecycle callbacks are registered only when the application context is an Application;
      // otherwise foregroundActivities stays empty and hasForegroundActivity always returns false.
      if (context.getApplicationContext() instanceof Application) {
        final Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(instance);
      }
    }

    GTLog.log(16, TAG, "- getInstance(c,a)\n");

    return instance;
  }

  /**
   * This method is used by all library users after the Icc has been initialized.
   *
   * @return instance The previously-created IccManager instance
   * @throws RuntimeException If the IccManager does not exist yet.
   */
  public synchronized static IccManager getInstance()
  {
    GTLog.log(16, TAG, "+ getInstance()\n");

    // Calling this before the two-argument overload throws instead of creating an instance without
    // a context or config.
    if (instance == null){
      throw new RuntimeException("IccManager hasn't yet been created.");
    }

    GTLog.log(16, TAG, "- getInstance()\n");

    return instance;
  }

  private static boolean hasForegroundActivity(){
    return foregroundActivities.size() > 0;
  }

  @Override
  public final void onActivityCreated(final Activity activity, final Bundle bundle) {
  }

  @Override
  public final void onActivityStarted(final Activity activity) {
  }

  @Override
  public final void onActivityResumed(final Activity activity) {
    final String key = activity.toString();
    // A resume followed by a pause of the same activity leaves the map as it was; two resumed
    // activities keep it non-empty until both are paused.
    foregroundActivities.put(key, true);
  }

  @Override
  public final void onActivityPaused(final Activity activity) {
    final String key = activity.toString();
    foregroundActivities.remove(key);
  }

  @Override
  public final void onActivityStopped(final Activity activity) {
  }

  @Override
  public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
  }

  @Override
  public final void onActivityDestroyed(final Activity activity) {
  }

  /**
   * Sends the queued requests and replies once a connection is established.
   */
  final class QueueProcessor extends Thread
  {
    /**
     * Drains pendingRequests and then pendingReplies on its own thread, sending each entry over
     * its now-connected connection. Sent entries are collected in cleared and removed only after
     * each loop, so indexes stay valid during iteration. A hard failure reports an error, drops
     * the connection and ends that loop, leaving the failing entry and later ones queued.
     */
    public final void run()
    {
      // Already set by startQueueProcessor; setting it again marks the flag for a thread started
      // by any other path.
      queueRunning = true;

      ArrayList< Object > cleared = new ArrayList< Object >();
      // The size is read once, so requests added while this loop runs wait for the next processor
      // run.
      int max = pendingRequests.size();

      for( int i = 0; i < max; i++ )
      {
        GTLog.log( 16, TAG, "queueProcessor:run()" );
        PendingRequest request = pendingRequests.get( i );

        // PendingRequest stores the preference as its ordinal, and fromValue maps it back to the
        // enum.
        ForegroundPreference pref = ForegroundPreference.fromValue( request.replyType );

        try
        {
          sendRequestTo( request.target, request.requestId, request.operation, request.service, request.method, request.bundle, request.strings, pref );
          cleared.add( request );
        }
        catch( Throwable x )
        {
          if( x instanceof ServicesException )
          {
            ServicesException ex = (ServicesException)x;

            // Service in use gets exactly one retry after 5 seconds; the request is counted as
            // cleared whether the retry succeeds or not, so it is never sent a third time.
            if( ex.getErrorCode() == ServicesException.ErrorCode.SERVICES_IN_USE )
            {
              try
              {
                GTLog.log( 16, TAG, "queueProcessor:replyTo retrying " );
                Thread.sleep( 5000 );
                sendRequestTo( request.target, request.requestId, request.operation, request.service, request.method, request.bundle, request.strings, pref );
                GTLog.log( 16, TAG, "*** queueProcessor schedule retry success ***" );
              }
              catch( Throwable time )
              {
                GTLog.log( 16, TAG, "*** queueProcessor schedule retry fail ***" );
              }

              cleared.add( request );
            } else if( ex.getErrorCode() == ServicesException.ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND )
            {
              // This error comes from sendRequestTo after the message itself was sent; it only
              // means bringToFront failed, and the stored target allows one FRONT retry after 1
              // second.
              String target = popRequestApp( request.requestId );
              if( target == null )
              {
                // With no stored target, the request is reported to the client listener as failed,
                // its connection is dropped, and the loop stops with this and later requests still
                // queued.
                sendLocalError(true, request.target, "error sending request: " + x.getMessage());
                removeConnection( request.target );
                break;
              } else {
                try
                {
                  GTLog.log( 16, TAG, "queueProcessor:bringtoFront retrying " );
                  Thread.sleep( 1000 );
                  sendRequestUsingV2( target, false, false, true, null, "FRONT", null, false, null );
                }
                catch( Throwable time )
                {
                  GTLog.log( 16, TAG, "*** queueProcessor schedule bringtoFront fail ***" );
                }

                cleared.add( request );
              }
            } else {
              // Any other ServicesException code is treated as fatal for this connection: a local
              // error goes to the client listener, the connection is removed, and the request loop
              // ends.
              GTLog.log(12, TAG, "queueProcessor:sendTo caught exception: " + x.getMessage() + " " + x + "\n");
              sendLocalError(true, request.target, "error sending request: " + x.getMessage());
              removeConnection( request.target );
              break;
            }
          }
          else
          {
            // A non-ServicesException is only logged; the request is not added to cleared, so it
            // stays queued for a later run while the loop continues.
            GTLog.log( 13, TAG, "*** throwable not GTServicesException ***" );
          }
        }
      }

      {
        // Removal by object identity after the loop; removing inside the loop would shift the
        // indexes being walked.
        int tot = cleared.size();
        for( int j = 0; j < tot; j++ )
        {
          Object toRemove = cleared.get( j );
          pendingRequests.remove( toRemove );
        }
      }

      GTLog.log(12, TAG, "queueProcessor:count after clear" + pendingRequests.size());
      // Cleared is reused for replies, so it must be emptied before the reply loop starts.
      cleared.clear();

      int replyCount = pendingReplies.size();
      for( int k = 0; k < replyCount; k++ )
      {
        PendingReply reply = pendingReplies.get( k );

        ForegroundPreference pref = ForegroundPreference.fromValue( reply.replyType );

        try
        {
          sendReplyTo( reply.target, reply.bundle, pref, reply.strings, reply.requestId );
          cleared.add( reply );
        } catch( Throwable x )
        {
          if( x instanceof ServicesException )
          {
            ServicesException ex = (ServicesException)x;
            // Replies follow the same policy as requests: one retry after 5 seconds on service in
            // use, then the reply is dropped from the queue either way.
            if( ex.getErrorCode() == ServicesException.ErrorCode.SERVICES_IN_USE )
            {
              try
              {
                GTLog.log( 16, TAG, "queueProcessor:replyTo retrying " );
                Thread.sleep( 5000 );
                sendReplyTo( reply.target, reply.bundle, pref, reply.strings, reply.requestId );
              }
              catch( Throwable time )
              {
              }
              cleared.add( reply );
            }
            else
            {
              // Other ServicesException codes go to the client listener as a local error, remove
              // the connection and stop the reply loop; non-ServicesException throwables fall
              // through and leave the reply queued.
              GTLog.log(12, TAG, "queueProcessor:replyTo caught exception: " + x +
                      "msg: " + x.getMessage() + " " + x + "\n");

              sendLocalError(false, reply.target, "error sending response: " +
                      x.getMessage());
              removeConnection( reply.target );
              break;
            }
          }
        }
      }

      int j = cleared.size();
      for( int z = 0; z < j; z++ )
      {
        Object toRemove = cleared.get( z );
        pendingReplies.remove( toRemove );
      }

      // Reached on every path, including the break paths, so a later connection callback can start
      // a fresh processor.
      queueRunning = false;
    }
  }

  private void startQueueProcessor()
  {
    // Callers onServerConnected and onClientConnected are synchronized on this instance, which
    // serializes this check-and-set between them.
    if( !queueRunning )
    {
      queueRunning = true;
      QueueProcessor processor = new QueueProcessor();
      processor.start();
    }
  }

  /**
   * Set the Side channel delegate.
   * @param urlResolver The side channel delegate
   */
  public final void setUrlResolver(MessageSender urlResolver){
    this.urlResolver = urlResolver;
  }

  /**
   * Set the delegate which responds to client auth requests sent to this application.
   *
   * @param authListener The provided delegate.
   * @throws ListenerAlreadySetException if a delegate is already set
   */
  public final void setClientAuthDelegationListener(ErrorCallback authListener) throws ListenerAlreadySetException
  {
    GTLog.log(16, TAG, "setClientAuthDelegationListener(): listener: " + authListener);
    // Only the first non-null listener is kept; passing null while the field is unset leaves it
    // null, so a later call can still set it. The same rule applies to the other delegate setters
    // below.
    if(this.clientAuthListener != null){
      throw new ListenerAlreadySetException();
    }
    this.clientAuthListener = authListener;
  }

  /**
   * Set the delegate which responds to server auth requests sent to this application.
   * 
   * @param authListener The provided delegate.
   * @throws ListenerAlreadySetException if a delegate is already set
   */
  public final void setServerAuthDelegationListener(ServerAuthListener authListener) throws ListenerAlreadySetException
  {
    GTLog.log(16, TAG, "setServerAuthDelegationListener(): listener: " + authListener);
    if(this.serverAuthListener != null){
      throw new ListenerAlreadySetException();
    }
    this.serverAuthListener = authListener;
  }

  /**
   * Set the activation client delegate listener.
   *
   * @param client The client delegate
   * @throws ListenerAlreadySetException if a delegate is already set
   */
  public final void setActivationDelegationClientListener(ActivationClientListener client) throws ListenerAlreadySetException
  {
    GTLog.log(16, TAG, "setActivationDelegationClientListener(): listener: " + client);
    if(this.activationClientListener != null){
      throw new ListenerAlreadySetException();
    }
    this.activationClientListener = client;
  }

  /**
   * Set the activation server delegate listener.
   *
   * @param server The activation server delegate
   * @throws ListenerAlreadySetException if a delegate is already set
   */
  public final void setActivationDelegationServerListener(ActivationServerListener server) throws ListenerAlreadySetException
  {
    GTLog.log(16, TAG, "setActivationDelegationServerListener(): listener: " + server);
    if(this.activationServerListener != null){
      throw new ListenerAlreadySetException();
    }
    this.activationServerListener = server;
  }

  /** set services listener */
  public final void setClientListener(InfoProvider listener) throws ListenerAlreadySetException
  {
    if(clientListener != null){
      throw new ListenerAlreadySetException();
    }
    clientListener = listener;
  }

  /** set services listener */
  public final void setServerListener(ServiceListener listener) throws ListenerAlreadySetException
  {
    if(serverListener != null){
      throw new ListenerAlreadySetException();
    }
    serverListener = listener;
  }

  /**
   * Sets the InterDevice manager.
   *
   * @param manager The inter device object to use.
   */
  public final void setInterDeviceManager(InterDeviceManager manager) {
    this.interDeviceManager = manager;
  }

  /**
   * Get the messenger object of the Icc Service that this library can communicate with.
   *
   * @return messenger
   */
  public final Messenger getMessenger(){
    return messenger;
  }

  public final Config getConfig(){
    return config;
  }

  /**
   * Bring the indicated app to the forground.
   * @param target
   * @throws ServicesException
   */
  public final void bringToFront(String target) throws ServicesException
  {
    boolean connect = false;
    boolean authorize = false;
    boolean useForeground = true;
    Map<String,Object> emptyMap = null;
    // expectTransactionResponse is false, so if the app is in the background this throws
    // SERVICES_SENDING_APP_IN_BACKGROUND without dropping connections or pending requests.
    sendRequestUsingV2(target, connect, authorize, useForeground, emptyMap, "FRONT", null, false, null);
  }

  /**
   * Responds to the given request by processing the payload and issuing a reply, including other
   * parameters.
   *
   * @param target
   * @param payload
   * @param foreground
   * @param strings
   * @param requestId
   * @throws ServicesException
   */
  public final void replyTo(String target, Bundle payload, ForegroundPreference foreground, String[] strings, String requestId) throws ServicesException
  {
    // Inter-device addresses go to interDeviceManager; every other target goes through the local
    // connection registry.
    boolean isInterDevice = InterDeviceUtils.isInterDeviceAddress( target );
    if (isInterDevice)
    {
      interDeviceManager.replyToInterDevice( target, payload, foreground, strings, requestId );
    } else {
      replyToLocal( target, payload, foreground, strings, requestId );
    }
  }

  private void replyToLocal( String target, Bundle payload, ForegroundPreference foreground, String[] strings, String requestId ) throws ServicesException
  {
    GTLog.log( 16, TAG, "replyTo() IN\n" );

    IccConnection connection;
    // The lookup tries the raw target first, including the suffix variants handled by
    // connectionForApp, before it falls back to the resolved application name.
    connection = connectionForApp( target );

    IccResolution resolution = urlResolver.resolve( target );

    // A null resolution skips the fallback, and a null connection then ends in
    // SERVICES_INVALID_PARAMS below; a resolved target without any connection gets a new client
    // connection keyed by the raw target.
    if( resolution != null && connection == null ){
      connection = connectionForApp( resolution.getApplication() );
      if( connection == null )
      {
        boolean isClient = true;
        connection = createAndAddConnection( target, isClient );
      }
    }

    if (target == null || connection == null)
    {
      throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
    }

    // When not connected, the reply cannot go out yet: a connection attempt is started and the
    // reply is parked for QueueProcessor. If either send throws, the exception propagates before
    // addPendingReply, so the reply is not queued.
    if( !connection.isConnected() )
    {
      boolean useForeground = true;
      boolean authorize = false;
      boolean connect = true;

      // STREAM_PUSH is used only when both certificates from an earlier session are present and
      // non-empty and useStreamPush approves; otherwise a plain CON_REQ with connect true is sent.
      if( connection.clientCertificate != null && connection.clientCertificate.length > 0
              && connection.serverCertificate != null
              && connection.serverCertificate.length > 0
              && useStreamPush( foreground, connection.getService(), connection.clientCertificate ) )
      {
        Map< String,Object > emptyMap = null;
        // Because the preference is overwritten before the reply is queued, the later sendReplyTo
        // from QueueProcessor will not call bringToFront for this reply.
        foreground = ReplyPreference.ForegroundPreference.NoForegroundPreference;
        sendRequest( target, connect, authorize, useForeground, emptyMap, "STREAM_PUSH", requestId, null );
      } else {
        sendConnectionRequest( target, connect, authorize, useForeground, requestId, null );
      }

      addPendingReply( new PendingReply( target, requestId, payload, strings, foreground.ordinal() ) );
    } else {
      // The connection is already up, so the reply is sent synchronously and any ServicesException
      // reaches the caller.
      sendReplyTo( target, payload, foreground, strings, requestId );
    }

    GTLog.log(16, TAG, "replyTo() OUT\n" );
  }

  /**
   * Send a message as a reply.
   *
   * @param target
   * @param payload
   * @param foreground
   * @param strings
   * @param requestId - id for tracking which request this is a reply to.
   * @throws ServicesException
   */
  
  public final synchronized void sendReplyTo( String target, Bundle payload, ForegroundPreference foreground, String[] strings, String requestId ) throws ServicesException {
    // Serializes a reply as JSON through IccJsonCodec and writes it to the target's connection. An
    // error bundle becomes an error message and any other bundle becomes a result. Send results
    // map to ServicesException codes that QueueProcessor understands.
    GTLog.log( 16, TAG, "sendReplyTo() IN\n" );

    int errorCode = 0;
    String errorMessage = null;

    // Get the connection using the target.
    IccConnection connection = connectionForApp( target );
    if( connection == null ){
      GTLog.log( 12, TAG, "The connection object is Null\n" );
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_NULL_CONNECTION );
    }

    // Stored on the connection so that getRequestId can attach this id to later error reports for
    // the same peer.
    connection.requestId = requestId;

    boolean isError = false;
    Object currentPayload = null;

    if( payload != null )
    {
      String key = payload.getString( "GDServicesBundleTypeKey" );

      // Example: a bundle with GDServicesBundleTypeKey "GDBundleTypeError",
      // GDServicesErrorMessageKey "x" and GDBundleErrorCode 7 leads to buildError(requestId, 7,
      // "x", payload) below; any other or missing type key leads to buildResult.
      if( ( key != null ) && key.equals( "GDBundleTypeError" ) )
      {
        isError = true;
        errorMessage = payload.getString( "GDServicesErrorMessageKey" );
        errorCode = payload.getInt( "GDBundleErrorCode" );
        GTLog.log( 16, TAG, "sendReplyTo() " + errorMessage + "\n" );
      }

      // Only the value under GDBundlePayLoad is sent; a null bundle or a missing key sends a null
      // payload.
      currentPayload = payload.get( "GDBundlePayLoad" );
    }

    String msg;
    GTLog.log( 16, TAG, "sendReplyTo() requestID: " + requestId + "\n" );
    try
    {
      if( isError )
      {
        msg = IccJsonCodec.buildError( requestId, errorCode, errorMessage, currentPayload );
      } else {
        msg = IccJsonCodec.buildResult( requestId, currentPayload );
      }
    } catch( JSONException e )
    {
      GTLog.log( 12, TAG, "sendReplyTo() caught JSON exception" + e.getMessage() + "\n" );
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_INVALID_PARAMS );
    }

    // A result of 0 is success, 503 becomes SERVICES_IN_USE (which QueueProcessor retries once),
    // and any other non-zero value becomes SERVICES_GENERAL.
    int error = connection.send( msg, strings );
    if( error == 503)
    {
      GTLog.log( 12, TAG, "sendReplyTo() service in use\n" );
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_IN_USE, "service in use" );
    } else if( error != 0 )
    {
      GTLog.log( 12, TAG, "sendReplyTo() general error\n" );
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_GENERAL );
    }

    // Runs only after a successful send; unlike sendRequestTo, a bringToFront failure here is
    // logged and swallowed, so the caller still sees success.
    if( foreground == ReplyPreference.ForegroundPreference.PreferPeerInForeground )
    {
      try
      {
        bringToFront( target );
      }
      catch( ServicesException e )
      {
        GTLog.log( 12, TAG, "sendReplyTo() exception on bring to front" + e.getMessage() + "\n" );
      }
    }
  }

  private boolean useStreamPush( ForegroundPreference replyType, String sourceApp, byte[] certificate )
  {
    // Returns false for any preference other than PreferPeerInForeground and
    // NoForegroundPreference. For those two, it returns true when sourceApp is the receiving
    // activity, and otherwise returns the client listener's user-match verdict on the certificate.
    // Example: NoForegroundPreference, a non-receiving app, and a listener answering false give
    // false, so the caller falls back to CON_REQ. clientListener must be set whenever the listener
    // is consulted.
    boolean result = true;

    if(
        ( replyType == ReplyPreference.ForegroundPreference.PreferPeerInForeground )
     || ( replyType == ReplyPreference.ForegroundPreference.NoForegroundPreference ) )
    {
      if( !this.isIccReceivingActivity( sourceApp ) )
      {
        result = this.clientListener.isEnterpriseUserMatch( certificate );

        if(!result)
        {
          GTLog.log(12, TAG, "useStreamPush enterprise user number does not match\n");
        }
      }
    }
    else
    {
      result = false;
    }

    GTLog.log( 16, TAG, "useStreamPush :" + result + "\n" );
    return result;
  }

  /**
   * Send a message to a remote application.
   * @param target
   * @param operation
   * @param service
   * @param method
   * @param payload
   * @param strings
   * @param foreground - calls bringToFront() after sending the request
   * @return requestId - id for this request in the calling component's process.
   * @throws ServicesException
   */
  public final synchronized String sendTo( String target, String operation, String service, String method, Bundle payload, String[] strings, ForegroundPreference foreground ) throws ServicesException
  {
    // All four strings are required; payload and strings may be null. A missing client listener is
    // refused even for inter-device targets.
    if( (target == null) || (operation == null) || (service == null) || (method == null))
    {
      throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
    }

    if( clientListener == null ) {
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_NOT_ALLOWED );
    }

    boolean isInterDevice = InterDeviceUtils.isInterDeviceAddress( target );
    String requestId;

    if( isInterDevice )
    {
      requestId = interDeviceManager.sendInterDeviceMessage( target, operation, service, method, payload, strings, foreground );
    }
    else
    {
      requestId = sendToLocal( target, operation, service, method, payload, strings, foreground );
    }

    return requestId;
  }

  private synchronized String sendToLocal( String input, String operation, String service, String method, Bundle payload, String[] strings, ForegroundPreference foreground ) throws ServicesException
  {
    GTLog.log(16, TAG, "sendTo(" + input + ") IN\n");

    // After this resolution, lookups and caching use the resolved package name rather than the raw
    // input, and an unresolved input throws SERVICES_APP_NOT_FOUND.
    IccResolution resolution = this.urlResolver.resolve(input);
    if(!resolution.isResolved())
    {
      String message = "IccManager::sendTo: cannot open the URL resource for custom scheme: " + input + ".sc2"
          + " Ensure that an application is installed that responds to the custom URL scheme.\n";

      GTLog.log(12, TAG, "sendTo( " + input + " ) OUT: " + message);

      throw new ServicesException(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND, message);
    }

    String target = resolution.getPackageName();

    IccConnection connection = connectionForApp(target);
    boolean notConnected = false;

    byte[] certificate = null;
    Object certificateObject = null;

    // Certificate and user-match flag come from a previously closed connection to the same
    // package, if any; their absence forces the CON_REQ path.
    certificateObject = certificateCache.get(target);
    if( certificateObject != null )
    {
      certificate = (byte[]) certificateObject;
    }

    Object userMatchObject = userMatchCache.get(target);
    Boolean userMatch = null;

    if(userMatchObject != null)
    {
      userMatch = (Boolean) userMatchObject;
    }

    // A new client connection is keyed by the package, with service, app and target package all
    // set to that package name.
    if( connection == null )
    {
      boolean isClient = true;
      notConnected = true;
      connection = createAndAddConnection( target, isClient );
      connection.setTarget( target, target, target );
    }
    else
    {
      if( !connection.isConnected() ) notConnected = true;
    }

    // Example: target "pkg.a", operation "op" and a counter advancing to 3 give "pkg.a_op_3"; this
    // id is returned and also queued, and the reply is matched by it.
    String combinedRequestID = String.format("%s_%s_%d", target, operation, nextRequestId());
    if( notConnected ){
      GTLog.log(16, TAG, "sendTo() " + "socket not connected\n");

      // If attempts are too close together, no connection request is sent, but the request is
      // still queued below and leaves only when some later connection completes.
      if( connection.canAttemptConnection() )
      {
        if( ( certificate != null )
                && !connection.isConnecting()
                && ( useStreamPush( foreground, connection.getService(), certificate ) ) )
        {
          GTLog.log( 16, TAG, "sendTo() stream_push\n" );
          boolean useForeground = true;

          // The connection takes the cached certificate and match flag before prepareStreamPush,
          // and the match flag defaults to false when the cache has no entry.
          connection.clientCertificate = certificate;

          if( userMatch != null && userMatch )
          {
            connection.setEnterpriseUserMatch( true );
          } else {
            connection.setEnterpriseUserMatch( false );
          }

          connection.prepareStreamPush();

          boolean authorize = false;
          boolean connect = true;

          Map<String, Object> emptyMap = null;
          sendRequest(target, connect, authorize, useForeground, emptyMap, "STREAM_PUSH", combinedRequestID, resolution);

        }
        else
        {
          GTLog.log( 16, TAG, "sendTo() con_req\n" );
          sendConnectionRequest( target, true, false, true, combinedRequestID, resolution );
        }
      }
      else
      {
        GTLog.log( 13, TAG, "sendTo() connection attempts too close together\n" );
      }

      // queue payload requests when target not connected
      addPendingRequest(new PendingRequest(target, combinedRequestID, operation, service, method, payload, strings, foreground.ordinal()));
    }else
    {
      GTLog.log(16, TAG, "sendTo(" + target + ") OUT\n");
      // An already connected target gets the request immediately; sendRequestTo returns the same
      // id it was given.
      combinedRequestID =
              sendRequestTo(target, combinedRequestID, operation, service, method, payload, strings, foreground );
    }

    return combinedRequestID;
  }

  /**
   * Notify the client or the server listener about a message.
   *
   * @param clientListener
   * @param input
   * @param strings
   * @param requestId
   */
  public final void notifyListener( boolean clientListener, String input, String[] strings, String requestId ){
    // true selects the client listener and false the server listener; a missing listener on the
    // chosen side makes the call a no-op.
    if( clientListener )
    {
      if( null != IccManager.this.clientListener )
      {
        IccManager.this.clientListener.onMessageSent(input, requestId, strings);
      }
    }
    else if( null != IccManager.this.serverListener )
    {
      IccManager.this.serverListener.onMessageSent(input, requestId, strings);
    }
  }

  public final String sendRequestTo( String target, String requestId, String operation, String service, String method, Bundle payload, String[] strings, ForegroundPreference foreground ) throws ServicesException {
    // Shared by sendToLocal and QueueProcessor; the connection must already be registered,
    // otherwise SERVICES_GENERAL is thrown before anything is built.
    IccConnection connection = connectionForApp(target);

    if( connection == null )
    {
      GTLog.log(12, TAG, "sendRequestTo no connection for " + target + "\n");
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_GENERAL );
    }

    connection.requestId = requestId;

    Object currentPayload = null;
    GTLog.log(16, TAG, "sendRequestTo requestID: " + requestId);

    if( payload != null )
    {
      // As in sendReplyTo, only the GDBundlePayLoad value is serialized; other bundle keys are
      // ignored.
      currentPayload = payload.get("GDBundlePayLoad");
    }

    String msg;
    GTLog.log(16, TAG, "sendRequestTo() requestID: " + requestId + "\n");
    try
    {
      msg = IccJsonCodec.buildRequest(requestId, operation, service, method, currentPayload );
    }
    catch( JSONException e )
    {
      GTLog.log(12, TAG, "sendRequestTo() caught JSON exception" + e.getMessage() + "\n");
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_INVALID_PARAMS );
    }

    int result = connection.send(msg, strings);
    if( result == 503)
    {
      // An Error occurred.
      GTLog.log(12, TAG, "sendRequestTo() service in use\n");
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_IN_USE );
    }
    else if( result != 0 )
    {
      GTLog.log(12, TAG, "sendRequestTo() connection.send failed code="+result+"\n");
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_GENERAL );
    }

    // The message has already been sent at this point, so a bringToFront failure records the
    // target in requestApps and throws SERVICES_SENDING_APP_IN_BACKGROUND, which lets
    // QueueProcessor retry only the FRONT step.
    if (foreground == ForegroundPreference.PreferPeerInForeground)
    {
      try
      {
        bringToFront(target);
      }
      catch (final ServicesException ss)
      {
        requestApps.put(requestId, target);
        GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: "
                + "sending application in background" + "\n");
        throw new ServicesException(ServicesException.ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND,
                "sending application in background" + "\n");
      }
    }

    return requestId;
  }

  /**
   * Hand an incoming intent to the Icc Service for processing.
   * @param intent
   * @param cn
   */
  public final void processIncomingIntent( Intent intent, ComponentName cn )
  {
    GTLog.log(16, TAG, "processIncomingIntent() IN\n");
    // The intent is wrapped in a task and posted to the bound service, so processing happens on
    // the service side rather than on this call's thread.
    ConnectionTask connectionTask = new ConnectionTask( intent, this, cn, this.urlResolver );

    Message m = Message.obtain();
    m.obj = connectionTask;

    try
    {
      messenger.send(m);
    }
    catch(RemoteException e)
    {
      GTLog.log(12, TAG, "processIncomingIntent() ERROR " + e.getMessage() + "\n");
      // On RemoteException the method returns before the state update, so listeners see no change
      // for a failed hand-off.
      return;
    }

    setIccManagerState( 2 );
    GTLog.log(16, TAG, "processIncomingIntent() OUT\n");
  }

  /**
   * Set the delegate (necessary if there is auth delegation).
   * 
   * @param authDelegateTarget The provided delegate.
   */
  public final void setAuthDelegateApp(String authDelegateTarget) {
    this.authDelegateApp = authDelegateTarget;
  }

  /**
   * Determine if this message is a back connection.
   *
   * @param targetService
   * @return isBackConnection
   */
  private boolean isBackConnect( String targetService )
  {
    GTLog.log(16, TAG, "processConReq: isThisABackConnect\n");

    boolean isBackConnection = false;
    // Returns true only when the resolved package already has a registered connection that is not
    // connected; an unresolved target or no connection gives false.
    IccResolution resolution = this.urlResolver.resolve(targetService);
    if (resolution != null)
    {
      IccConnection connection = connectionForApp(resolution.getPackageName());
      if( connection != null ){
        GTLog.log(16, TAG, "processConReq: in isThisABackConnect, activity mapped connection found !!!\n");
        if(!connection.isConnected()){
          isBackConnection = true;
        }
      }
    }

    return isBackConnection;
  }

  /**
   * Deal with a connection request.
   *
   * @param targetService
   * @param targetPackage
   * @param requestID
   * @param annotations
   * @return false if the request comes from the current auth delegate, true otherwise
   */
  private boolean processConReq(String targetService, String targetPackage,
                                String requestID, Map<String, Object> annotations, String version)
  {
    GTLog.log(16, TAG, "processConReq(" + targetService + ") IN (((((((((((((((((((((\n");
    GTLog.log(16, TAG, "processConReq() annotations.size()=" + annotations.size());
    GTLog.log(16, TAG, "processConReq() annotations.toString()=" + annotations.toString());

    IccResolution resolution;

    // build the connect request
    ConnectRequest cr = ConnectRequest.fromMap(annotations);

    Map<String, Object> annotationsOut = new HashMap< String, Object >( 4 );
    // These defaults are what the missing-clientCert and missing-serverPublic errors send: code
    // 400 with "missing parameters".
    String errorMsg = "missing parameters";
    Integer errorCode = 400;

    boolean enterpriseMatch = false;

    GTLog.log(16, TAG, "processConReq: B4 CONNECTION CHECK\n");
    if( ( cr.connect != null ) && cr.connect )
    {
      GTLog.log(16, TAG, "processConReq: in connection check\n");
      // connectionForPackage may register targetPackage's connection under targetService as an
      // alias before the checks below.
      IccConnection connection = connectionForPackage( targetService, targetPackage );
      boolean backConnect = isBackConnect( targetPackage );

      // For a back connection, the connection registered under the resolved application is reused
      // rather than replaced.
      if( backConnect )
      {
        GTLog.log( 16, TAG, "processConReq - unconnected socket on activity\n" );
        resolution = this.urlResolver.resolve(targetPackage);
        connection = connectionForApp(resolution.getApplication());
      }

      // if this is a new connection but a connection already exists
      if(connection != null && !backConnect)
      {
        GTLog.log(16, TAG, "processConReq: connection object already present\n");
        removeConnection(targetService);
        connection = null;
      }

      boolean disabled = !GTInit.isIccEnabled();
      if( disabled )
      {
        errorCode = 501;
        errorMsg = "Icc disabled - Server Listener not set";
        IccMessageHelper.sendRemoteError(this.urlResolver, targetService, targetPackage, requestID, errorCode, errorMsg, cr.requestId);
        // Every early error path returns true, which tells onSideChannelData this was not an
        // auth-delegate request and avoids the onFront call.
        return true;
      }

      if( cr.clientCert == null )
      {
        IccMessageHelper.sendRemoteError(this.urlResolver, targetService, targetPackage, requestID, errorCode, errorMsg, cr.requestId);
        return true;
      }

      if( this.serverListener == null )
      {
        // This exception propagates to onSideChannelData's catch-all, which logs it; rc stays true
        // there.
        throw new RuntimeException( "ServiceListener has not been set." );
      }

      if( connection == null )
      {
        GTLog.log(16, TAG, "processConReq: storing against pkg " + targetPackage + "\n");
        // Server-side connection (isClient false) keyed by targetPackage, with requestID kept as
        // its third target field.
        connection = createAndAddConnection( targetPackage, false );
        connection.setTarget(targetService, targetPackage, requestID);
      }

      connection.clientCertificate = cr.clientCert;

      GTLog.log(16, TAG, "processConReq: getting information\n");
      ByteArrayBuffer dataObj = new ByteArrayBuffer();
      UserNumberHolder userNumber = new UserNumberHolder( 0 );

      // The server listener writes our certificate into dataObj and our enterprise user number
      // into userNumber.
      boolean success = this.serverListener.getServiceInfo(targetService, dataObj, null, userNumber);
      if(!success)
      {
        errorCode = 500;
        errorMsg = "processConReq: problem setting up service";
        this.sendRemoteIccErrorMessage(connection, errorCode, errorMsg, cr.requestId);
        return true;
      }

      byte[] certificate = dataObj.toByteArray();
      connection.serverCertificate = certificate;

      // The match is computed only when the request carries a user number; otherwise
      // enterpriseMatch stays false.
      if( cr.enterpriseUserNumber != null ){
        enterpriseMatch = integersEqual( userNumber.getValue(), cr.enterpriseUserNumber );
        connection.setEnterpriseUserMatch( enterpriseMatch );
      }

      if(!connection.isConnected())
      {
        GTLog.log(16, TAG, "processConReq: connection exists but is not connected\n");
        // createServer must succeed before getPort below is meaningful; on failure the peer
        // receives a 500 error and no CON_RESP.
        if( !connection.createServer() )
        {
          errorCode = 500;
          errorMsg = "processConReq: createServer FAILED";
          this.sendRemoteIccErrorMessage( connection, errorCode, errorMsg, cr.requestId );
          return true;
        }
        else
        {
          GTLog.log( 16, TAG, "processConReq: server creation SUCCESS\n" );
        }
      }

      annotationsOut.put("serverCert", connection.serverCertificate);

      int port = connection.getPort();
      // A zero port is only logged and still sent; the requesting side's processConResp rejects
      // any port <= 0 with onConnectionRespError.
      if(port == 0)
      {
        GTLog.log(12, TAG, "processConReq: port is 0 isClient=" + connection.isClient() + " isConnected=" + connection.isConnected());
      }
      annotationsOut.put( "port", port );
    }

    // Independent of the connect branch, so one CON_REQ can produce both connection fields and
    // auth fields in the same CON_RESP.
    if ((cr.authorize != null && cr.authorize) )
    {
      GTLog.log(16, TAG, "processConReq: in auth delegation check\n");
      if (this.authDelegateApp != null && this.authDelegateApp.startsWith(targetPackage))
      {
        GTLog.log(12, TAG, "processConReq: current AuthDelegate set to " + authDelegateApp +
                " conreq sent from" + targetPackage +
                "\n");
        // A request from the current auth delegate gets no CON_RESP; the false return makes
        // onSideChannelData call config.onFront for the request's version.
        return false;
      }
      else if( cr.serverPublic == null )
      {
        IccMessageHelper.sendAuthError(this.urlResolver, targetService, targetPackage, requestID,
                errorCode, errorMsg, true);
        return true;
      }
      else
      {
        if (this.serverAuthListener != null)
        {
          final UserNumberHolder userNumber = new UserNumberHolder( 0 );
          ByteArrayBuffer authPubKeyByteBuffer = new ByteArrayBuffer();

          boolean success = this.serverAuthListener.onAuthRequest(targetPackage, authPubKeyByteBuffer, userNumber);
          if (success)
          {
            // This recomputes enterpriseMatch from the auth listener's number, so the value sent
            // as enterpriseUserMatch below also reflects the auth check.
            if( cr.enterpriseUserNumber != null )
            {
              enterpriseMatch = integersEqual( userNumber.getValue(), cr.enterpriseUserNumber );
            }

            byte[] authKey = authPubKeyByteBuffer.toByteArray();

            GTContainerCrypto dhContainer = new GTContainerCrypto();
            // The container is stored under targetService before the peer key is set, so a failure
            // in setPeerPublicKey leaves an entry that stays until removeConnection runs for that
            // key.
            cryptoContainers.put(targetService, dhContainer);
            byte[] clientPubKey = dhContainer.getPublicKey();
            try
            {
              dhContainer.setPeerPublicKey(cr.serverPublic);
            } catch (Exception e)
            {
              errorCode = 500;
              GTLog.log(12, TAG, "processConReq(): " + e.getMessage() + "\n");
              IccMessageHelper.sendAuthError(this.urlResolver, targetService, targetPackage,
                      requestID, errorCode, e.getMessage(), true);
              return true;
            }
            byte[] derivedKey = dhContainer.getDerivedKey();

            // Base64.DEFAULT inserts line breaks, so the string may contain newlines, which
            // JSONObject escapes when serializing.
            byte[] base64AuthKey = Base64.encode(authKey, Base64.DEFAULT);
            String authKeyValue = new String(base64AuthKey);
            String securePackageValue = "";

            try{
              JSONObject json = new JSONObject();
              json.put("authKey", authKeyValue);
              securePackageValue = json.toString();
            }
            catch(JSONException e)
            {
              errorCode = 500;
              GTLog.log(12, TAG, "processConReq(): JSON exception: " + e.getMessage() + "\n");
              IccMessageHelper.sendAuthError(this.urlResolver, targetService, targetPackage, requestID, errorCode, "failed to create package", true);
              return true;
            }

            // The JSON text {"authKey": ...} is encrypted with the key derived from the peer's
            // serverPublic and this container's own key pair; clientPublic lets the peer derive
            // the same key.
            byte[] securePackage = dhContainer.encryptDataUsingDerivedKey(securePackageValue.getBytes(), derivedKey );

            annotationsOut.put("clientPublic", clientPubKey);
            annotationsOut.put("securePackage", securePackage);
            annotationsOut.put("authEnterpriseUserMatch", enterpriseMatch);
          }
          else
          {
            errorCode = 403;
            errorMsg = "forbidden";
            IccMessageHelper.sendAuthError(this.urlResolver, targetService, targetPackage, requestID, errorCode, errorMsg, true);
            GTLog.log(12, TAG, "processConReq: " + targetService + " is forbidden.\n");
            return true;
          }
        }
        else
        {
          // The 503 error is sent here without returning, so execution continues to the CON_RESP
          // below, which then carries enterpriseUserMatch and any connect fields.
          errorCode = 503;
          errorMsg = "Auth delegation currently unavailable";

          IccMessageHelper.sendAuthError(this.urlResolver, targetService, targetPackage, requestID, errorCode, errorMsg, true);
        }
      }
    }

    annotationsOut.put("enterpriseUserMatch", enterpriseMatch);

    // Return to sender
    IccResolution senderResolution = null;

    // The version decides which IccResolution slot carries requestID: the third argument for "1",
    // the fourth for "2" and "2.1", and "2.1" also passes its version string; onSideChannelData
    // accepts no other versions.
    if (version.equals("1"))
    {
      senderResolution = new IccResolution(true, targetPackage, requestID, null, null, targetService);
    }
    else if (version.equals("2"))
    {
      senderResolution = new IccResolution(true, targetPackage, null, requestID, null, targetService);
    }
    else if (version.equals("2.1"))
    {
      senderResolution = new IccResolution(true, targetPackage, null, requestID, "2.1", targetService);
    }

    this.urlResolver.send(targetService, senderResolution, "sc2", version, "CON_RESP", annotationsOut);

    GTLog.log(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))\n");
    return true;
  }

  /**
   * Deal with an activation request.
   *
   * @param targetService
   * @param targetPackage
   * @param requestID
   * @param annotations
   */
  private void processActReq( String targetService, String targetPackage,
                          String requestID, Map<String, Object> annotations )
  {
    GTLog.log(16, TAG, "processActReq(" + targetService + ") IN (((((((((((((((((((((\n");
    GTLog.log(16, TAG, "processActReq() annotations.size()=" + annotations.size());

    // Do we have a session?
    if (null == SessionRegistrar.getInstance().getSession( targetPackage )) {
        // No.  Create a session for this target package.
        GTLog.log(16, TAG, "processActReq: creating a session against " + targetPackage + "\n");
        try {
            SessionRegistrar.getInstance().register(targetPackage, new IccSession(targetService));
        } catch (SessionRegistrar.DuplicateSessionException e) {
            // Already registered.
        }
    }

    byte[] serverPublic = null;    

    // Each annotation is used only when it has the expected type; missing or mistyped values stay
    // null.
    Object serverPublicObject = annotations.get("serverPublic");
    if (serverPublicObject != null && serverPublicObject instanceof byte[]) {
      serverPublic = (byte[])serverPublicObject;
    }

    String appID = null;
    Object appIDObject = annotations.get("appID");
    if (appIDObject!=null && appIDObject instanceof String) {
      appID = (String)appIDObject;
    }

    String appName = null;
    Object appNameObject = annotations.get("appName");
    if (appNameObject!=null && appNameObject instanceof String) {
      appName = (String)appNameObject;
    }

    String appVersion = null;
    Object appVersionObject = annotations.get("appVersion");
    if (appVersionObject!=null && appVersionObject instanceof String) {
      appVersion = (String)appVersionObject;
    }

    String appLocalAddress = null;
    Object appLocalAddressObject = annotations.get("appLocalAddress");
    if (appLocalAddressObject!=null && appLocalAddressObject instanceof String) {
      appLocalAddress = (String)appLocalAddressObject;
    }

    String nonce = null;
    Object nonceObject = annotations.get("nonce");
    if (nonceObject!=null && nonceObject instanceof String) {
      nonce = (String)nonceObject;
    }

    if( null != serverPublic )
    {
      GTContainerCrypto dhContainer = new GTContainerCrypto();
      // Keyed by targetPackage, not targetService as in processConReq; sendActResponse later looks
      // the container up by its own first argument, so callers must pass this package name.
      cryptoContainers.put(targetPackage, dhContainer);
      
      try {
          dhContainer.setPeerPublicKey(serverPublic);
      } catch (Exception e) {
          GTLog.log( 12, TAG, "processActReq(): " + e.getMessage() + "\n" );
          IccMessageHelper.sendAuthError( this.urlResolver, targetService,
         targetPackage, requestID, 500, e.getMessage(), true );
          return;
      }

      String trimmedTarget = null;
      // appLocalAddress is a comma-separated list and must be non-null here. Example:
      // "pkg.a.x,pkg.b.y" with targetPackage "pkg.b" selects "pkg.b.y"; the first entry that
      // starts with the package wins.
      for (String splitTarget : appLocalAddress.split(",")) {
        if (splitTarget.startsWith(targetPackage)) {
          trimmedTarget = splitTarget;
          break;
        }
      }
      if (null==trimmedTarget || 0==trimmedTarget.length()) {
        // The host package address is not part of appLocalAddress.

        GTLog.log(12, TAG, "processActReq(): Address ["+ appLocalAddress +"] does not match with the package name ["+ targetPackage +"]. This is because the Application Native Identifier for the requesting application set in Catalogue/GC does not match actual Package Name, Ensure these match" + "\n");

        try {
          // No matching address yields an activation response with code 507 and empty provID and
          // pin; a ServicesException from sending is swallowed.
          sendActResponse(targetPackage, 507, "", "");
        } catch (ServicesException e) {
        }

        return;
      }

      if (null != this.activationServerListener) {
        GTLog.log(16, TAG, "processActReq() Invoking onReceiveActivationRequest." + "\n");

        // The listener is expected to answer later through sendActResponse, which reuses the
        // container stored above.
        this.activationServerListener.onReceiveActivationRequest(targetPackage, appID, appName, appVersion, trimmedTarget, nonce);
      } else {
          GTLog.log( 12, TAG, "processActReq(): Act delegation currently unavailable\n" );
          IccMessageHelper.sendAuthError( this.urlResolver, targetService, targetPackage, requestID, 503, "Act delegation currently unavailable", true );
      }
    }
    else
    {
      GTLog.log( 12, TAG, "processActReq(): serverPublic key is not set\n" );
      IccMessageHelper.sendAuthError( this.urlResolver, targetService, targetPackage, requestID, 400, "missing parameters", true );
      return;
    }

    GTLog.log(16, TAG, "processActReq() OUT )))))))))))))))))))))))))))))\n");
  }

  /**
   * Ask the client or server listener for the session data of a connection.
   *
   * @param connection
   * @param certificate
   * @param uiData
   * @param clientSide
   * @return success
   */
  public final synchronized boolean prepareSession( IccConnection connection, ByteArrayBuffer certificate, ByteArrayBuffer uiData, boolean clientSide )
  {
    boolean success = false;

    // The client side asks about the connection's service and the server side about its app;
    // neither passes a user-number holder.
    if( clientSide )
    {
      success = this.clientListener.getServiceInfo(connection.getService(), certificate, uiData, null );
    }
    else
    {
      success = this.serverListener.getServiceInfo(connection.getApp(), certificate, uiData, null );
    }

    return success;
  }

  /**
   * Notify java services that the connection has been established.
   * @param connection
   * @param sessionCertificate
   * @return success
   */
  public final synchronized boolean onServerConnected( IccConnection connection, byte[] sessionCertificate )
  {
    GTLog.log(16, TAG, "onServerConnected()\n");

    GTLog.log(16, TAG, "connected to " + connection.getName() + "\n");

    boolean success = false;
    // Read before the certificate check, so both 506 errors carry the id most recently stored on
    // this connection.
    String requestID = getRequestId( connection.getName() );
    // The session certificate must equal the client certificate taken from the CON_REQ in
    // processConReq; a mismatch sends 506 to the peer and returns before the queue is flushed.
    if (!certificatesMatch(sessionCertificate, connection.clientCertificate))
    {
      this.sendRemoteIccErrorMessage(connection, 506, "server connection error 1 - certificates", requestID);
      return false;
    }
    connection.getApp();
    success = this.serverListener.onConnected(sessionCertificate, connection.clientCertificate, connection.isEnterpriseUserMatch() );

    if( !success )
    {
      this.sendRemoteIccErrorMessage( connection, 506, "server connection error 2", requestID);
    }
    
    // Runs even when the listener rejected the connection, so queued items are attempted and their
    // failures reported through QueueProcessor.
    startQueueProcessor();
    return success;
  }

  /**
   * Notify java services that the connection has been established.
   *
   * @param connection
   * @param sessionCertificate
   * @return success
   */
  public final synchronized boolean onClientConnected( IccConnection connection, byte[] sessionCertificate )
  {
    GTLog.log(16, TAG, "onClientConnected()\n");

    GTLog.log(16, TAG, "connected to " + connection.getName() + "\n");

    boolean success = false;

    // The session certificate must equal the server certificate received in CON_RESP or
    // STREAM_PUSH; a mismatch is reported to our own client listener rather than to the peer.
    if (!certificatesMatch(sessionCertificate, connection.serverCertificate))
    {
      this.sendLocalError(true, connection.getService(), "client connection error 1 - certificates");
      return false;
    }

    connection.getService();
    success = this.clientListener.onConnected(sessionCertificate, connection.serverCertificate, connection.isEnterpriseUserMatch() );

    if(!success)
    {
      this.sendLocalError(true, connection.getService(), "client connection error 2");
    }

    startQueueProcessor();
    return success;
  }

  /**
   * Compare a certificate against another certificate; both must be present, non-empty and
   * identical in length and content.
   * @param certA
   * @param certB
   * @return boolean indicating if the certificates are equal.
   */
  private static boolean certificatesMatch( byte[] certA, byte[] certB )
  {
    // Both arrays must be non-null and non-empty. Examples: null with anything gives false, {}
    // with {} gives false, and {1,2} with {1,2} gives true.
    boolean success = false;
    if (certA != null && certB != null) {
      int lengthA = certA.length;
      int lengthB = certB.length;

      if (lengthA > 0 && lengthA == lengthB) {
        success = Arrays.equals(certA, certB);
      }
    }
    return success;
  }

  /**
   * Deal with a stream push message.
   *
   * @param targetService
   * @param targetPackage
   * @param annotations
   * @return success
   */
  private boolean processStreamPush(String targetService, String targetPackage, Map<String, Object> annotations) {
    // Handles a peer that pushes its listening port directly. Any existing connection is dropped,
    // a new client connection is created, our certificate is compared with the one the peer
    // echoes, and the connection is made to the given port. A false return makes onSideChannelData
    // fall back to a forced CON_REQ.
    GTLog.log(16, TAG, "processStreamPush() application=" + targetPackage + "\n");
    boolean success = false;

    // if there's an existing connection remove it
    if (null != connectionForPackage(targetService, targetPackage))
    {
      GTLog.log(13, TAG, "processStreamPush() connection exists, assume other end knows best and recreate");
      // Removal goes by targetService, while the new connection below is keyed by targetPackage.
      removeConnection(targetService);
    }
    GTLog.log(16, TAG, "processStreamPush(): connection is null\n");
    IccConnection connection = createAndAddConnection( targetPackage, true );

    Object userMatchObject = userMatchCache.get(targetPackage);
    Boolean userMatch = null;

    if(userMatchObject != null){
      userMatch = (Boolean) userMatchObject;
    }
    if( userMatch != null && userMatch ){
      connection.setEnterpriseUserMatch( true );
    } else {
      connection.setEnterpriseUserMatch( false );
    }

    ByteArrayBuffer uiData = new ByteArrayBuffer();
    // Our certificate comes from the client listener, written into the buffer passed as its second
    // argument, and becomes this connection's clientCertificate.
    clientListener.getServiceInfo(targetPackage, uiData, null, null);
    connection.clientCertificate = uiData.toByteArray();

    Integer port = null;
    byte[] certificate = connection.clientCertificate;
    byte[] tempCertificate = null;

    // Only clientCert, port and serverCert are read, and only with the expected types; anything
    // else leaves the defaults, so a missing clientCert fails the comparison below.
    for (Map.Entry<String, Object> item : annotations.entrySet())
    {
      final String key = item.getKey();
      final Object entry = item.getValue();

      if ("clientCert".equals(key))
      {
        if (entry instanceof byte[])
        {
          tempCertificate = (byte[]) entry;
        }
      }
      else if ("port".equals(key))
      {
        if (entry instanceof Integer)
        {
          port = (Integer) entry;
        }
      }
      else if ("serverCert".equals(key))
      {
        if (entry instanceof byte[])
        {
          connection.serverCertificate = (byte[])entry;
        }
      }
    }

    // A missing port is reported to the peer as error 500 with no request id, while a certificate
    // mismatch returns false without notifying the peer.
    if (null == port)
    {
      success = false;
      reportConnectionError(connection, "no port received");
    }
    else
    {
      GTLog.log(16, TAG, "processStreamPush(): comparing certificates\n");
      if (!certificatesMatch(certificate, tempCertificate))
      {
        GTLog.log(13, TAG, "certificates do not match or not present - rejecting");
        success = false;
      }
      else if (connection.connect(port.intValue()))
      {
        GTLog.log(16, TAG, "processStreamPush(): connect to server SUCCESS\n");
        // The target fields are set only after a successful connect, so error reports on failed
        // paths have no target data and are only logged by sendRemoteIccErrorMessage.
        connection.setTarget( targetPackage, targetPackage, targetPackage );
        success = true;
      }
      else {
        success = false;
        reportConnectionError(connection, "connecting to server failed 1");
      }
    }

    return success;
  }

  /**
   * Deal with a message received back in response to sending a connection request.
   * 
   * @param targetService
   * @param targetPackage
   * @param annotations
   */
  private void processConResp(String targetService, String targetPackage,
                              Map<String, Object> annotations, String version) {
    GTLog.log(16, TAG, "processConResp(" + targetService + ") IN\n");

    ConnectResponse connectResp = ConnectResponse.fromMap(annotations);

    // With an error code, an auth error that has an auth listener goes only to that listener and
    // keeps the connection; every other error removes the connection and goes to the client
    // listener.
    if (connectResp.errorCode != null)
    {
      // Connection or Authentication error has occurred.
      GTLog.log(12, TAG, "processConResp(): error received:" + connectResp.errorCode + " : " + connectResp.errorMessage + "\n");
      if (connectResp.authError && this.clientAuthListener != null) {
        this.clientAuthListener.onAuthResult(null, targetService, false, connectResp.errorCode.intValue(), connectResp.errorMessage);
      }
      else
      {
        removeConnection(targetService);
        this.clientListener.onError(targetService, connectResp.errorCode.intValue(), connectResp.errorMessage, connectResp.requestId);
      }
    } else {
      // A response is an auth response when it has both clientPublic and securePackage, and a
      // connection response when it has both serverCert and port; it can be both.
      if( ( connectResp.clientPublic != null ) && ( connectResp.securePackage != null ) )
      {
        GTLog.log(16, TAG, "processConResp(" + targetService + ") auth request\n");
        connectResp.authResponse = true;
      }

      if( ( connectResp.serverCert != null ) && ( connectResp.port != null ) )
      {
        GTLog.log(16, TAG, "processConResp(" + targetService + ") connection request\n");
        connectResp.connectionResponse = true;
      }

      if( connectResp.authResponse || connectResp.connectionResponse )
      {
        if( connectResp.connectionResponse )
        {
          GTLog.log(16, TAG, "processConResp(): port=" + connectResp.port);
          if( ( connectResp.enterpriseUserMatch != null ) && !connectResp.enterpriseUserMatch )
          {
            // A user mismatch blocks the connection unless the target is the receiving activity;
            // the error goes to the local client listener and the connection is left registered.
            if( !this.isIccReceivingActivity( targetService ) )
            {
              GTLog.log(16, TAG, "processConResp(): enterprise user does not match\n");
              this.sendLocalIccErrorMessage(true, targetService, "Enterprise user number does not match", ServicesException.ErrorCode.SERVICES_ENTERPRISE_USER_NOT_MATCH);
              return;
            }
          }

          IccConnection connection = connectionForPackage( targetService, targetPackage );
          if( connection == null )
          {
            this.onConnectionRespError(targetService, "missing connection object", connectResp.requestId);
            return;
          }

          // enterpriseUserMatch must be present in a connection response, because it is unboxed
          // here.
          connection.setEnterpriseUserMatch(connectResp.enterpriseUserMatch.booleanValue());

          // Example: a port of 0, which processConReq can send after only logging it, ends here
          // with a 500 error and removal of the connection.
          if( ( connectResp.port == null ) || ( connectResp.port <= 0 ) )
          {
            this.onConnectionRespError(targetService, "connect requested but no port received", connectResp.requestId);
            return;
          }
          GTLog.log(16, TAG, "processConResp(): connect to port " + connectResp.port + "\n");

          boolean result = connection.connect( connectResp.port.intValue() );
          if( !result )
          {
            this.onConnectionRespError(targetService, "connecting to server failed 2", connectResp.requestId);
            return;
          }
          GTLog.log(16, TAG, "processConResp(): connect to server SUCCESS\n");
          // The server certificate is stored only after connect succeeds; onClientConnected
          // compares the session certificate against it.
          connection.serverCertificate = connectResp.serverCert;
        }

        if( connectResp.authResponse )
        {

          if ( ( connectResp.authEnterpriseUserMatch != null ) && !connectResp.authEnterpriseUserMatch )
          {
            if (!this.isIccReceivingActivity( targetService ))
            {
              // On an auth user mismatch, the auth listener's own user number decides the outcome:
              // 0 (also the value when no listener exists) defers the check and continues, and any
              // non-zero number fails with code 4.
              int clientAuthEnterpriseUserNumber = 0;
              if( this.clientAuthListener != null )
              {
                UserNumberHolder nup = new UserNumberHolder( 0 );
                this.clientAuthListener.getEnterpriseUserNumber( nup );
                clientAuthEnterpriseUserNumber = nup.getValue();
              }

              if (clientAuthEnterpriseUserNumber != 0)
              {
                GTLog.log(16, TAG, "processConResp() - Enterprise user does not match for auth");
                if( this.clientAuthListener != null )
                {
                  this.clientAuthListener.onAuthResult(null, targetService, false, 4, null);
                  return;
                }
                else
                {
                  GTLog.log(16, TAG, "processConResp(): No auth delegate registered.\n");
                  return;
                }
              } else {
                GTLog.log(14, TAG, "processConResp() - deferring enterprise user number match");
              }
            }
          }

          if ((connectResp.clientPublic != null) && (connectResp.securePackage != null))
          {
            if(this.clientAuthListener != null)
            {
              if ((connectResp.securePackage != null) && (connectResp.clientPublic != null))
              {
                // Decryption first uses the container stored under targetService and falls back to
                // the backup map only when that yields null; with no primary container the method
                // returns without notifying anyone.
                GTContainerCrypto dhContainer = cryptoContainers.get(targetService);

                byte[] authPubKeyData = null;
                if (dhContainer != null)
                {
                  authPubKeyData = IccMessageHelper.decryptAuthKey(dhContainer, connectResp.clientPublic, connectResp.securePackage);

                  if (authPubKeyData == null)
                  {
                    GTLog.log(16, TAG, "processConResp() - Try using backup dh container");
                    dhContainer = backupCryptoContainers.get(targetService);

                    if (dhContainer != null)
                    {
                      authPubKeyData = IccMessageHelper.decryptAuthKey(dhContainer, connectResp.clientPublic, connectResp.securePackage);
                    }
                    else
                    {
                      GTLog.log(12, TAG, "processConResp() - cannot decrypt secure package!");
                      return;
                    }
                  }
                }
                else
                {
                  GTLog.log(14, TAG, "processConResp() - no DH container");
                  return;
                }

                if (authPubKeyData == null)
                {
                  GTLog.log(12, TAG, "processConResp(): Failed to extract auth key\n");
                  this.clientAuthListener.onAuthResult(null, targetService, false, -1, "Failed to extract Auth Key");
                } else {
                  GTLog.log(16, TAG, "processConResp(): Extracted auth key successfully\n");
                  // For versions 2 and 2.1 the caller app is targetService cut just before the
                  // service class name, minus the one separator character in front of it; example:
                  // if the class name starts at index 10, the caller app is substring(0, 9).
                  if ((version.equals("2")) || (version.equals("2.1"))) {
                    int endIndex = targetService.indexOf("com.solmetro.gd.service.GDIccService") - 1;
                    String callerApp = targetService.substring(0, endIndex);

                    // When the auth delegate's name starts with the caller app, the result is
                    // reported under the delegate's name and the delegate's connection is removed
                    // instead of the caller's.
                    if ( this.authDelegateApp != null && this.authDelegateApp.startsWith(callerApp) ) {
                      this.clientAuthListener.onAuthResult(authPubKeyData, this.authDelegateApp, true, 0, null);
                      removeConnection(this.authDelegateApp);
                    } else {
                      this.clientAuthListener.onAuthResult(authPubKeyData, callerApp, true, 0, null);
                      removeConnection( callerApp );
                    }
                  } else {
                    this.clientAuthListener.onAuthResult(authPubKeyData, targetService, true, 0, null);
                    removeConnection( targetService );
                  }
                }
              }
            }
            else
            {
                GTLog.log( 16, TAG, "processConResp(): No auth delegate registered.\n" );
            }
          }
          else
          {
            if(this.clientAuthListener != null)
            {
              GTLog.log(12, TAG, "processConResp() - " + targetService + " failed with code:" + connectResp.errorCode);
              this.clientAuthListener.onAuthResult(null, targetService, false, connectResp.errorCode.intValue(), null);
            }
            return;
          }
        }

        GTLog.log(16, TAG, "processConResp(" + targetService + ") OUT\n");
      } else {
        GTLog.log(12, TAG, "processConResp(" + targetService + ") ERROR: neither auth or connection!\n");
      }
    }
  }

  /**
   * Deal with a message received back in response to sending an activation request.
   *
   * @param targetService
   * @param annotations
   */
  private void processActResp(String targetService, Map<String, Object> annotations) {
    GTLog.log(16, TAG, "processActResp(" + targetService + ") IN\n");

    // The presence of "code" marks an error whatever its value; the parsed code, message and
    // authError are only logged, and the listener gets the generic failure (0, nulls, false).
    if (annotations.containsKey("code")) {
      // Activation error occurred.
      Object errorCodeObject = annotations.get("code");
      Integer errorCodeInt = null;
      if (errorCodeObject instanceof Integer) {
        errorCodeInt = (Integer)errorCodeObject;
      }

      Object errorMessageObject = annotations.get("message");
      String errorMessage = null;
      if (errorMessageObject instanceof String) {
        errorMessage = (String)errorMessageObject;
      }

      Object authErrorObject = annotations.get("authError");
      boolean authError = false;
      if (authErrorObject instanceof Boolean) {
        authError = (boolean)authErrorObject;
      }

      GTLog.log(12, TAG, "processActResp(): error received:" + errorCodeInt + " : " + errorMessage + "\n");
      
      this.activationClientListener.onReceiveActivationResponse(0, null, null, targetService, false);
      removeConnection( targetService );
    } else {
      // Response received.
      Object clientPublicObject = annotations.get("clientPublic");
      byte[] clientPublic = null;
      if (clientPublicObject instanceof byte[]) {
        clientPublic = (byte[])clientPublicObject;
      }

      Object securePackageObject = annotations.get("securePackage");
      byte[] securePackage = null;
      if (securePackageObject instanceof byte[]) {
        securePackage = (byte[])securePackageObject;
      }

      // Both key fields are required; without either, the listener gets the generic failure and
      // the connection is removed.
      if (clientPublic == null || securePackage == null) {
        GTLog.log(16, TAG, "processActResp(" + targetService + ") Invalid response\n");
        this.activationClientListener.onReceiveActivationResponse(0, null, null, targetService, false);
        removeConnection( targetService );
        return;
      }

      // Process response.
      GTContainerCrypto dhContainer = cryptoContainers.get(targetService);

      if (dhContainer != null) {
        try {
        	dhContainer.setPeerPublicKey(clientPublic);
        } catch (Exception e) {
          GTLog.log(12, TAG, "processActResp() - DH Container exception:" + e.getMessage());
          this.activationClientListener.onReceiveActivationResponse(0, null, null, targetService, false);
          removeConnection( targetService );
          return;
        }

        byte[] derivedKey = dhContainer.getDerivedKey();
        byte[] decryptedSecurePackage = dhContainer.decryptDataUsingDerivedKey(securePackage, derivedKey);

        if (null == decryptedSecurePackage) {
          GTLog.log(12, TAG, "processActResp(): Failed to decrypt secure package\n");
          this.activationClientListener.onReceiveActivationResponse(0, null, null, targetService, false);
          removeConnection(targetService);
        } else {
          String securePackageString = new String(decryptedSecurePackage);

          try
          {
            // We have received the codes and ProvID

            JSONObject body = new JSONObject(securePackageString);
            int code = body.getInt("code");
            String provID = body.getString("provID");
            String pin = body.getString("pin");

            // Code 507, which processActReq sends when the address does not match, is passed on
            // with the success flag false; any other decoded code counts as success.
            if (507 == code) {
              this.activationClientListener.onReceiveActivationResponse(code, provID, pin, targetService, false);
            } else {
              this.activationClientListener.onReceiveActivationResponse(code, provID, pin, targetService, true);
            }
          } catch (JSONException e)
          {
            // A malformed decrypted package still removes the connection below after the failure
            // callback.
            GTLog.log(12, TAG, "extractAuthKey(): exception extracting auth key: " + e.getMessage() + "\n");
            this.activationClientListener.onReceiveActivationResponse(0, null, null, targetService, false);
          }

          removeConnection( targetService );

          GTLog.log(16, TAG, "processActResp(" + targetService + ") OUT\n");
        }
      } else {
        GTLog.log(14, TAG, "processActResp() - no DH container");
        removeConnection( targetService );
      }
    }
  }

  /**
   * Handle a connection error, including notifying listeners.
   *
   * @param targetService
   * @param errorMessage
   * @param requestID
   */
  private void onConnectionRespError(String targetService, String errorMessage,
                                     String requestID) {
    GTLog.log(12, TAG, "onReceivedConRespConnectionError(" + targetService + ") OUT\n");

    // Removal is skipped when no connection is registered, but the client listener always receives
    // error 500 with the given message.
    IccConnection connection = connectionForApp( targetService );

    if( connection != null )
    {
      removeConnection(targetService);
    }

    this.clientListener.onError(targetService,
            500, errorMessage, requestID);
    GTLog.log(12, TAG, "onReceivedConRespConnectionError(" + targetService + ") OUT\n");
  }

  /**
   * Set the status of the IccManager, and notify the state listeners.
   * @param newState
   */
  public final void setIccManagerState( int newState )
  {
    GTLog.log(16, TAG, " setIccManagerState() IN");

    synchronized (stateLock)
    {
      // The same IccState object is mutated in place and handed to every task; each listener's
      // task is posted through the service messenger, so listeners run asynchronously, and a
      // failed post is only logged.
      state.setState(newState);
      for (StateListener listener : stateListeners)
      {
        StateUpdateTask stateUpdateTask = new StateUpdateTask( listener, state );
        Message m = Message.obtain();
        m.obj = stateUpdateTask;
        try
        {
          messenger.send(m);
        } catch (RemoteException e)
        {
          GTLog.log(12, TAG, "setIccManagerState Queuing updateState TaskSending Exception: " + e.toString());
        }
      }
    }
    GTLog.log(16, TAG, " setIccManagerState() OUT");
  }

  /**
   * Get the status of the IccManager.
   * @return state
   */
  public final IccState getIccManagerState()
  {
    GTLog.log(16, TAG, " getIccManagerState() IN");

    synchronized (stateLock)
    {
      GTLog.log(16, TAG, " getIccManagerState() OUT");
      // Returns the shared instance, so callers see later setState changes without calling again.
      return state;
    }
  }

  /**
   * Add a state listener object.
   * @param stateListener
   */
  public final void addIccManagerStateListener( StateListener stateListener )
  {
    GTLog.log(16, TAG, " addIccManagerStateListener() IN");
    synchronized (stateLock)
    {
      stateListeners.add(stateListener);
    }
    GTLog.log(16, TAG, " addIccManagerStateListener() OUT");
  }

  /**
   * Remove a state listener object.
   * @param stateListener
   */
  public final void removeIccManagerStateListener( StateListener stateListener )
  {
    GTLog.log(16, TAG, " removeIccManagerStateListener() IN");

    synchronized (stateLock)
    {
      stateListeners.remove(stateListener);
    }

    GTLog.log(16, TAG, " removeIccManagerStateListener() OUT");
  }

  /**
   * Check the list of state listeners to see if a particular state listener object exists in it.
   * @param stateListener
   * @return boolean indicating if the listener exists in the list.
   */
  public final boolean hasStateListener( StateListener stateListener )
  {
    GTLog.log(16, TAG, " checkStateListener() IN");

    boolean contains;
    synchronized (stateLock)
    {
      contains = stateListeners.contains(stateListener);
    }

    GTLog.log(16, TAG, " checkStateListener() OUT");
    return contains;
  }

  /**
   * Dispatches the intent using the IccRequestQueue.
   *
   * @param intent - The intent to dispatch
   * @param cn - The componentName
   */
  public final synchronized void dispatchIntent(Intent intent, ComponentName cn)
  {
    // Synchronized with onSideChannelData, so queuing an intent cannot interleave with a dispatch
    // in progress.
    this.sideChannelDispatcher.queueIntent(intent, cn);
  }

  /**
   * Main dispatch method for the IccManager.
   *
   * @param targetService
   * @param targetPackage
   * @param requestID
   * @param version
   * @param typewrapper
   * @param annotations
   */
  public final synchronized boolean onSideChannelData(final String targetService, final String targetPackage,
                                      final String requestID, final String version,
                                      final String typewrapper, final Map<String, Object> annotations) {
    // rc becomes false only when processConReq identifies the auth delegate; interRequest marks
    // inter-device requests for the state choice in finally.
    boolean rc = true;
    boolean interRequest = false;

    GTLog.log(16, TAG, "onSideChannelData(annotations.size=" + annotations.size() + ") IN\n");

    // Busy here; every exit path below transitions the state again.
    this.setIccManagerState(2);

    try {
        // An unsupported version is only logged; rc stays true and the finally block still updates
        // the state.
        if (!version.equals("1") && !version.equals("2") && !version.equals("2.1")) {
          GTLog.log(12, TAG, "onSideChannelData() - incorrect version: " + version + "\n");
        } else {

        GTLog.log(14, TAG, "onSideChannelData() received: " + typewrapper + "<=" + targetPackage + " \n");

        if (typewrapper.equals("CON_REQ")) {
          rc = processConReq(targetService, targetPackage, requestID, annotations, version);
          // A delegate CON_REQ brings this app forward by calling config.onFront with the same
          // version string.
          if (!rc) {
            if (version.equals("1")) config.onFront("1");
            else if (version.equals("2")) config.onFront("2");
            else if (version.equals("2.1")) config.onFront("2.1");
            else {
              GTLog.log(12, TAG, "onSideChannelData() unknown version not executing FRONT");
            }
          }
        } else if (typewrapper.equals("!interd_con_req")) {
          // Inter-device types are handled only for inter-device addresses; other addresses are
          // ignored without a log entry.
          if (InterDeviceUtils.isInterDeviceAddress( targetService ))
          {
            this.interDeviceManager.processConReq(this.serverAuthListener, targetService, targetPackage, requestID, annotations);
            interRequest = true;
          }
        } else if (typewrapper.equals("CON_RESP")) {
          processConResp(targetService, targetPackage, annotations, version);
        }  else if (typewrapper.equals("!interd_con_resp")) {
          if(InterDeviceUtils.isInterDeviceAddress( targetService ))
            this.interDeviceManager.processConResp(clientAuthListener, targetService, annotations);
        }  else if (typewrapper.equals("!interd_act")) {
          interRequest = true;
          this.interDeviceManager.processSubContainerActivation(targetService, targetPackage, annotations);
        }  else if (typewrapper.equals("ACT_REQ")) {
          processActReq(targetService, targetPackage, requestID, annotations);
        }  else if (typewrapper.equals("ACT_RESP")) {
          processActResp(targetService, annotations);
        } else if (typewrapper.equals("STREAM_PUSH")) {
          // When a stream push fails, the fallback is a CON_REQ with connect true under the fixed
          // id "Forced_reconnection_ID"; expectTransactionResponse false means a background app
          // throws without purging pending requests.
          if (!processStreamPush(targetService, targetPackage, annotations)) {
            Map<String, Object> emptyMap = new HashMap< String, Object >( 4 );
            emptyMap.put("connect", true);
            emptyMap.put("authorize", false);
            sendRequestUsingV2(targetPackage, true, false, true, emptyMap, "CON_REQ", "Forced_reconnection_ID", false, null);
          }
        } else if (typewrapper.equals("FRONT")) {
          if (version.equals("1"))
            config.onFront("1");
          else if (version.equals("2"))
            config.onFront("2");
          else if (version.equals("2.1")) config.onFront("2.1");
          else {
            GTLog.log(12, TAG, "onSideChannelData() unknown version not executing FRONT");
          }
        } else if (typewrapper.equals("!interd_control")) {
          this.interDeviceManager.processIntentControlMessage( annotations );
        } else {
          GTLog.log(12, TAG, "onSideChannelData() unknown command: " + typewrapper);
        }
        }
    } catch (Throwable t) {
      GTLog.log(12, TAG, "onSideChannelData() exception");
      StackTraceElement[] elements = t.getStackTrace();
      for (final StackTraceElement ste : elements) {
        GTLog.log(12, TAG, ste + "\n");
      }
    } finally {
      // The finally block picks the next state: with more intents queued, FRONT or inter-device
      // types set 5, ACT_REQ leaves the state as it is, and other types set 0. With an empty queue
      // it sets 1 and restarts the dispatcher if unlocked; rc false sets 5.
      if (rc && !this.sideChannelDispatcher.isIccRequestQueueEmpty()) {
        // more intents are queued
        GTLog.log(14, TAG, "onSideChannelData() Updating state");
        if (typewrapper.equals("FRONT") || interRequest) {
          this.setIccManagerState(5);
        } else if (typewrapper.equals("ACT_REQ") ) {
          // state is left unchanged for ACT_REQ
        } else {
          this.setIccManagerState(0);
        }
      } else if ( rc ){
        this.setIccManagerState(1);
        // make sure the dispatcher is running to pick up new intents
        if( !this.sideChannelDispatcher.isIccRequestQueueLocked() && this.sideChannelDispatcher.isIccRequestQueueEmpty()){
          this.sideChannelDispatcher.processQueue();
        }
      } else {
        this.setIccManagerState(5);
      }
    }

    GTLog.log(16, TAG, "onSideChannelData() OUT\n");

    return rc;
  }

  /**
   * Send a connection request to a given target.
   * @param target
   * @param connect
   * @param authorize
   * @param useForeground
   * @param requestID
   * @param resolution
   * @throws ServicesException
   */
  public final void sendConnectionRequest(String target, boolean connect,
                                          boolean authorize, boolean useForeground,
                                          String requestID, IccResolution resolution) throws ServicesException {
    String typeWrapper = "CON_REQ";

    // The annotations mirror the connect and authorize flags so that the peer's
    // ConnectRequest.fromMap can read them.
    Map<String, Object> annotations = new HashMap< String, Object >( 4 );
    annotations.put("connect", connect);
    annotations.put("authorize", authorize);
    sendRequest(target, connect, authorize, useForeground, annotations, typeWrapper, requestID, resolution);
  }

  /**
   * Send an activation request.
   * @param targetPackage
   * @param appID
   * @param appName
   * @param appVersion
   * @param appLocalAddress
   * @param nonce
   * @throws ServicesException
   */
  public final void sendActivationRequest(String targetPackage, String appID, String appName, String appVersion, String appLocalAddress, String nonce) throws ServicesException {
    String typeWrapper = "ACT_REQ";
    
    Map<String, Object> annotations = new HashMap<String, Object>(5);
    annotations.put("appID", appID);
    annotations.put("appName", appName);
    annotations.put("appVersion", appVersion);
    annotations.put("appLocalAddress", appLocalAddress);
    annotations.put("nonce", nonce);

    boolean useForeground = true;
    boolean authorize = true;
    boolean connect = false;

    // Sends with authorize true and connect false, with no request id and no resolution, so
    // sendRequestUsingV2 resolves the target itself.
    this.sendRequest(targetPackage, connect, authorize, useForeground, annotations, typeWrapper, null, null);
  }

  /**
   * Send an activation response.
   *
   * @param targetService
   * @param errorCode
   * @param provID
   * @param pin
   * @throws ServicesException
   */
  public final void sendActResponse( String targetService, int errorCode, String provID,
                                     String pin ) throws ServicesException
  {
    GTLog.log( 16, TAG, "sendActResponse(" + targetService + ") IN **************************\n" );

    String typeWrapper = "ACT_RESP";

    // The container must have been created by processActReq under this same key; without it,
    // SERVICES_GENERAL is thrown before anything is sent.
    GTContainerCrypto dhContainer = cryptoContainers.get( targetService );

    if( dhContainer != null )
    {
      // The package is JSON with code, provID and pin, where null strings become "";
      // processActResp on the other side reads these same three keys after decrypting.
      String securePackageValue = "";
      try {
        JSONObject json = new JSONObject();
        json.put("code", errorCode);
        json.put("provID", (provID != null) ? provID : "");
        json.put("pin", (pin != null) ? pin : "");
        securePackageValue = json.toString();
      }
      catch(JSONException e)
      {
        GTLog.log(12, TAG, "sendActResponse(): JSON exception: " + e.getMessage() + "\n");
        throw new ServicesException( ServicesException.ErrorCode.SERVICES_GENERAL, e.getMessage() );
      }

      byte[] derivedKey = dhContainer.getDerivedKey();
      byte[] securePackage = dhContainer.encryptDataUsingDerivedKey(securePackageValue.getBytes(), derivedKey);
      byte[] clientPubKey = dhContainer.getPublicKey();

      Map<String, Object> annotations = new HashMap<String, Object>(4);
      annotations.put( "clientPublic", clientPubKey );
      annotations.put( "securePackage", securePackage );

      this.sendResponseUsingV2(typeWrapper, targetService, annotations);
    }
    else
    {
      GTLog.log(12, TAG, "sendActResponse( " + targetService + " ) OUT: No DH container found");
      throw new ServicesException(ServicesException.ErrorCode.SERVICES_GENERAL, "No DH container found");
    }

    GTLog.log( 16, TAG, "sendActResponse(" + targetService + ") OUT ++++++++++++++++++++++++++\n" );
  }

  private void sendRequest(String target, boolean connect, boolean authorize, boolean useForeground, Map<String, Object> annotations, String typeWrapper, String requestId, IccResolution resolution) throws ServicesException
  {
    // Every request sent through this helper counts as expecting a transaction response, so a
    // background app also purges a matching pending request.
    boolean expectTransactionResponse = true;
    this.sendRequestUsingV2( target, connect, authorize, useForeground, annotations, typeWrapper, requestId, expectTransactionResponse, resolution );
  }

  /**
   * Send a side channel request.
   *
   * @param target
   * @param connect
   * @param authorize
   * @param useForeground the request is only sent while this application is in the foreground
   * @param annotations
   * @param typeWrapper
   * @param requestId
   * @param expectTransactionResponse
   * @param resolution
   * @throws ServicesException
   */
  public final void sendRequestUsingV2(String target, boolean connect, boolean authorize, boolean useForeground, Map<String, Object> annotations, String typeWrapper, String requestId, boolean expectTransactionResponse, IccResolution resolution) throws ServicesException
  {
    // inter-device authorization requests skip the foreground check
    boolean checkForeground = (InterDeviceUtils.isInterDeviceAddress(target) && authorize) ? false : useForeground;

    // Foreground is checked with ForegroundChecker first and then with the resumed-activity map,
    // so either test passing allows the send.
    if (checkForeground)
    {
      boolean isForeground = ForegroundChecker.isForeground(context);
      if (!isForeground)
      {
        isForeground = hasForegroundActivity();
        if (isForeground)
        {
          GTLog.log(13, TAG, "Assume foreground on recheck \n");
        }
      }

      if (!isForeground)
      {
        // Before throwing, a request that expects a response drops the target's connection and
        // removes the first pending request with the same target and id. The request that
        // sendToLocal is preparing is not yet queued and is skipped by the exception.
        if( expectTransactionResponse )
        {
          GTLog.log( 14, TAG, "In Background so not sending Auth Request" );
          IccConnection connection = connectionForApp( target );

          if( connection != null )
          {
            GTLog.log( 16, TAG, "Remove connection\n" );
            this.removeConnection( target );
          }

          synchronized( pendingRequests )
          {
            int index = -1;
            int max = pendingRequests.size();
            for( int i = 0; i < max; i++ )
            {
              GTLog.log( 16, TAG, "Remove dead request\n" );
              PendingRequest request = pendingRequests.get( i );

              if( target.equals( request.target ) )
              {
                if( ( requestId != null ) && ( request.requestId != null ) && ( requestId.equals( request.requestId ) ) )
                {
                  GTLog.log( 16, TAG, "Removed: " + requestId + "\n" );
                  index = i;
                  break;
                }
              }
            }

            if( index != -1 )
            {
              pendingRequests.remove( index );
            }
          }
        }

        GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: " +
                         "sending application in background" + "\n");
        throw new ServicesException(ServicesException.ErrorCode.SERVICES_SENDING_APP_IN_BACKGROUND, "sending application in background" + "\n");
      }
    }

    // A missing resolver is only logged here, and execution continues.
    if (this.urlResolver == null) {
      GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: "+ "wrong config, side channel not set" + "\n");
    }

    if (!this.serviceBound) {
        GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: "+ "wrong config, service not bound" + "\n");
        throw new ServicesException(ServicesException.ErrorCode.SERVICES_GENERAL, "wrong config, service not bound" + "\n");
    }

    // A resolution supplied by the caller is reused; otherwise the target is resolved here, and an
    // unresolved target throws SERVICES_APP_NOT_FOUND.
    if (resolution == null) {
      resolution = this.urlResolver.resolve(target);
    }
    if(!resolution.isResolved()){
      String message = "IccManager::sendRequestUsingV2: cannot open the URL resource for custom scheme: " + target + ".sc2"
          + " Ensure that an application is installed that responds to the custom URL scheme.\n";

      GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: " + message);

      throw new ServicesException(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND, message);
    }

    GTLog.log(16, TAG, "sendRequestUsingV2( " + target + " ) : sending ");

    // The state is set before posting; a RemoteException below sets it to 0.
    setIccManagerState( 3 );

    Message m = Message.obtain();
    RequestSendTask requestSendTask;

    // Inter-device requests go to interDeviceManager, and the Message posted below then carries no
    // task object.
    if (InterDeviceUtils.isInterDeviceAddress( target ))
    {
      this.interDeviceManager.processSendRequest( resolution.getAddress(), typeWrapper, connect, authorize, annotations, this.clientAuthListener );
    } else {
      requestSendTask = new RequestSendTask(resolution, typeWrapper, requestId, connect, authorize, annotations, this.urlResolver, this.clientListener, this.clientAuthListener);
      m.obj = requestSendTask;
    }

    try
    {
      messenger.send(m);
    }
    catch(RemoteException e)
    {
      setIccManagerState( 0 );
      GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) Sending Exception: " + e.toString());
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_GENERAL );
    }

  }

  /**
   * Sends a response over the side channel.
   * @param operation
   * @param response
   * @param pData
   * @throws ServicesException
   */
  private final void sendResponseUsingV2(String operation, String response, Map<String,Object> pData) throws ServicesException
  {
    // Responses always require the foreground, with no inter-device exemption; in the background
    // the target's connection is dropped and the method returns without an exception.
    boolean isForeground = ForegroundChecker.isForeground(context);
    if (!isForeground)
    {
      isForeground = hasForegroundActivity();
      if (isForeground)
      {
        GTLog.log(13, TAG, "Assume foreground on recheck \n");
      }
    }

    if (!isForeground)
    {
      GTLog.log(14, TAG, "In Background so not sending Response");
      // Clean connection
      IccConnection connection = connectionForApp( response );

      if( connection != null )
      {
        GTLog.log( 16, TAG, "Remove connection\n" );
        this.removeConnection( response );
      }
      return;
    }

    if (this.urlResolver == null) {
      GTLog.log(12, TAG, "sendResponseUsingV2( " + response + " ) OUT: "+ "wrong config, side channel not set" + "\n");
    }

    if (!this.serviceBound) {
      GTLog.log(12, TAG, "sendResponseUsingV2( " + response + " ) OUT: "+ "wrong config, service not bound" + "\n");
      throw new ServicesException(ServicesException.ErrorCode.SERVICES_GENERAL, "wrong config, service not bound" + "\n");
    }

    IccResolution resolution = this.urlResolver.resolve(response);

    if (!resolution.isResolved()){
      String message = "IccManager::sendResponseUsingV2: cannot open the URL resource for custom scheme: " + response + ".sc2"
          + " Ensure that an application is installed that responds to the custom URL scheme.\n";

      GTLog.log(12, TAG, "sendResponseUsingV2( " + response + " ) OUT: " + message);

      throw new ServicesException( ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND, message);
    }

    GTLog.log(16, TAG, "sendResponseUsingV2( " + response + " ) : sending ");

    // The resolution is pointed at IccActivity so the peer receives the response through that
    // activity.
    resolution.setActivityName(IccActivity.class.getName());

    setIccManagerState( 3 );

    ResponseSendTask responseSendTask = new ResponseSendTask(resolution, operation, pData, this.urlResolver);

    Message m = Message.obtain();
    m.obj = responseSendTask;

    try
    {
      messenger.send(m);
    }
    catch(RemoteException e)
    {
      setIccManagerState( 0 );
      GTLog.log(12, TAG, "sendResponseUsingV2( " + response + " ) Sending Exception: " + e.toString());
      throw new ServicesException( ServicesException.ErrorCode.SERVICES_GENERAL );
    }
  }

  /**
   * Notifies the attachment data subsystem that we are ready for the data.
   *
   * @param attachmentData
   *            The actual attachment data
   * @param length
   *            In the room in attachmentData, out the bytes read
   * @param file
   *            The file name
   * @param fileSize
   *            Out the file's size
   * @param clientSide
   *            True if client side, false if server side
   * @param overwrite
   *            True if overwrite allowed
   * @return True if caller should supply the attachment data
   */
  final boolean onReadyToSendAttachmentData( final byte[] attachmentData,
                                             final UserNumberHolder length, final String file,
                                             final UserNumberHolder fileSize, final boolean clientSide, final boolean overwrite, final String requestId )
  {
    GTLog.log( 16, TAG, "onReadyToSendAttachmentData requestID: " + requestId );
    boolean success = false;

    // attachmentLock serializes this path, while the receive-side attachment callbacks below use
    // replyLock.
    synchronized (attachmentLock)
    {
      if( clientSide )
      {
        success = this.clientListener.onReadyToSendAttachmentData(attachmentData, length, file, fileSize, overwrite );
      }
      else
      {
        success = this.serverListener.onReadyToSendAttachmentData(attachmentData, length, file, fileSize, overwrite );
      }
    }

    return success;
  }

  final void notifyConnectionError( IccConnection connection, int code, boolean clientside, String requestID )
  {
    // replyLock keeps error, metadata, data and message callbacks to the listeners from running
    // concurrently with each other.
    synchronized (replyLock)
    {
      if ( clientside )
      {
        this.clientListener.onConnectionError (connection.getPeerApplication (), code, requestID);
      }
      else
      {
        this.serverListener.onConnectionError (connection.getPeerApplication (), code, requestID);
      }
    }
  }

  final void sendAttachmentMetadata( IccConnection connection, String service, long fileSize, boolean clientside, String requestID )
  {
    synchronized( replyLock )
    {
      if( clientside )
      {
        this.clientListener.onAttachmentMetadata (connection.getPeerApplication (), service, fileSize, requestID);
      }
      else
      {
        this.serverListener.onAttachmentMetadata (connection.getPeerApplication (), service, fileSize, requestID);
      }
    }
  }

  /**
   * Notify the attachment data subsystem that new data has been received.
   *
   * @param attachmentData
   * The attachment data
   * @param service
   * The service
   * @param clientref
   * Flag passed on to the listener
   * @param success
   * Value passed on to the listener
   * @param client
   * True if client side, false if server side
   * @return True to continue receiving, false otherwise
   */
  final boolean onReceiveAttachmentData( final byte[] attachmentData,
                                         final String service, final boolean clientref, final int success, boolean client, String requestID )
  {
    boolean ret = false;

    synchronized (replyLock)
    {
      GTLog.log(16, TAG, "onReceiveAttachmentData requestID: " + requestID);

      if(client)
      {
        ret = this.clientListener.onReceiveAttachmentData(attachmentData, success, service, clientref);
      }
      else
      {
        ret = this.serverListener.onReceiveAttachmentData(attachmentData, success, service, clientref);
      }
    }

    return ret;
  }

  /**
   * Receive messages from connected applications, wrapped in Icc transactions.
   *
   * An error or a client response is passed to the client listener, a service request to the
   * server listener.
   *
   * @param connection
   * @param message
   */
  public final void onReceiveMessage( IccConnection connection, String message )
  {
    // Parses the JSON into the buffers and routes by content: an error code goes to the client
    // listener as an error bundle, an empty operation is a reply for the client listener, and
    // anything else is a request for the server listener. A parse failure is only logged, so
    // routing uses whatever the buffers hold.
    synchronized (replyLock)
    {
      GTLog.log( 16, TAG, "onReceiveMessage() IN\n" );

      CharArrayBuffer typewrapper = new CharArrayBuffer(32);
      CharArrayBuffer operation = new CharArrayBuffer(32);
      // Integer.MIN_VALUE marks "no error code parsed", so only a message carrying a code takes
      // the error branch.
      UserNumberHolder errCode = new UserNumberHolder( Integer.MIN_VALUE );
      ArrayList< Object > data = new ArrayList<Object>( 1 );
      CharArrayBuffer targetService = new CharArrayBuffer(32);
      CharArrayBuffer method = new CharArrayBuffer(32);
      CharArrayBuffer errMessage = new CharArrayBuffer(256);

      try {
        IccJsonCodec.parseMessage(message, operation, typewrapper, targetService, errMessage, method, data, errCode);
      } catch(JSONException e) {
        GTLog.log( 12, TAG, "onReceiveMessage() caught JSONException in parsing: " + e.getMessage() + "\n" );
      }

      if( errCode.getValue() != Integer.MIN_VALUE )
      {
        GTLog.log( 12, TAG, "onReceiveMessage() error received\n" );

        Bundle bundle = new Bundle();

        Serializable object = null;
        Serializable serial = IccMessageHelper.getSingleSerializable(data);
        if( serial != null )
        {
          object = serial;
        }

        Integer errorCode = new Integer( errCode.getValue() );
        bundle.putString("GDServicesBundleTypeKey", "GDBundleTypeError");
        bundle.putString("GDServicesErrorMessageKey", errMessage.toString());
        // The bundle keys match the error format sendReplyTo checks, so an error bundle keeps the
        // same keys whichever side builds it.
        bundle.putSerializable("GDBundleErrorCode", errorCode);
        if (null != object) {
          bundle.putSerializable("GDBundlePayLoad", object);
        }
        this.clientListener.onReceiveMessage(connection.getPeerApplication(), bundle, connection.getAttachments(), typewrapper.toString());
      } else if( operation.isEmpty() )
      {
        GTLog.log( 16, TAG, "onReceiveMessage() service client response received\n" );
        // service reply

        Bundle bundle;

        Serializable object = null;
        Serializable serial = IccMessageHelper.getSingleSerializable(data);
        if( serial != null )
        {
          object = serial;
        }

        // Without a payload the listener receives a null bundle rather than an empty one.
        bundle = null;

        if (object != null) {
          bundle = new Bundle();
          bundle.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
          bundle.putSerializable( "GDBundlePayLoad", object );
        }

        this.clientListener.onReceiveMessage(connection.getPeerApplication(), bundle, connection.getAttachments(), typewrapper.toString());
      }
      else
      {
        GTLog.log( 16, TAG, "onReceiveMessage() service request received\n" );

        Serializable object = null;
        Serializable serial = IccMessageHelper.getSingleSerializable(data);
        if( serial != null )
        {
          object = serial;
        }

        Bundle bundle = null;

        if (object != null) {
          bundle = new Bundle();
          bundle.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
          bundle.putSerializable( "GDBundlePayLoad", object );
        }
        this.serverListener.onReceiveMessage(connection.getPeerApplication(), operation.toString(), targetService.toString(), method.toString(), bundle, connection.getAttachments(), typewrapper.toString() );
      }

      GTLog.log( 16, TAG, "onReceiveMessage() OUT\n" );
    }
  }

  private static boolean integersEqual( Integer objectA, Integer objectB )
  {
    boolean result = false;

    // Either value null gives false; example: 5 and 5 give true through intValue, even when they
    // are distinct Integer objects.
    if( objectA != null && objectB != null )
    {
      if( objectA == objectB || ( objectA.intValue() == objectB.intValue()) )
      {
        result = true;
      }
    }

    return result;
  }

  private void instigateServiceBinding()
  {
    GTLog.log(16, TAG, "IccManager.instigateServiceBinding() IN: _context " + context + "\n");

    // Binding twice is refused because the constructor, the only caller, expects a fresh instance.
    if ( this.serviceBound ){
      GTLog.log(12, TAG, "IccManager.instigateServiceBinding() - called when already bound.\n");
      throw new RuntimeException("instigateServiceBinding() called when already bound");
    }

    GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 1");
    Intent gdServiceIntent = new Intent( this.context, IccManagerService.class);
    GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 2");
    ComponentName val = this.context.startService(gdServiceIntent);
    GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 3 " + val);

    // Flags 0 means no BIND_AUTO_CREATE, so the startService call above is what brings the service
    // up.
    boolean result = this.context.bindService( gdServiceIntent, serviceConnection, 0 );
    GTLog.log( 16, TAG, "IccManager.instigateServiceBinding() 4 - " + result);

    if( !result )
    {
      throw new RuntimeException("instigateServiceBinding FAILED: bindService problem");
    }

    synchronized (bindLock)
    {
      // Waits in 20-second slices until a ServiceConnection callback sets serviceConnected;
      // interrupts are ignored, so the loop keeps waiting.
      while (!serviceConnected)
      {
        try
        {
          GTLog.log(16, TAG, "IccManager.instigateServiceBinding() - waiting....\n");
          bindLock.wait(20000);
        }
        catch (InterruptedException ex)
        {
        }
      }

      // Resetting the flag under the lock makes the next wait, if any, block until a fresh
      // callback.
      serviceConnected = false;
    }

    GTLog.log(16, TAG, "IccManager.instigateServiceBinding() OUT\n");
  }

  /**
   * Mediates access to pendingRequests
   * @param request
   */
  private synchronized void addPendingRequest( PendingRequest request )
  {
    // synchronized on this instance, matching addPendingReply and the synchronized send methods
    // that call it.
    pendingRequests.add( request );
  }

  private synchronized void addPendingReply( PendingReply reply )
  {
    pendingReplies.add( reply );
  }

  private final class PendingRequest
  {
    public String target;
    public String requestId;
    public String operation;
    public String service;
    public String method;
    public Bundle bundle;
    /**
     * Holds the ForegroundPreference ordinal, which QueueProcessor converts back with fromValue.
     */
    public Integer replyType;
    public String[] strings;

    PendingRequest( String target, String requestId, String operation, String service, String method, Bundle bundle, String[] strings, Integer replyType )
    {
      this.target = target;
      this.requestId = requestId;
      this.operation = operation;
      this.service = service;
      this.method = method;
      this.bundle = bundle;
      this.replyType = replyType;
      this.strings = strings;
    }
  }

  private final class PendingReply
  {
    public String target;
    public String requestId;
    public Bundle bundle;
    public Integer replyType;
    public String[] strings;

    PendingReply( String target, String requestId, Bundle bundle, String[] strings, Integer replyType )
    {
      this.target = target;
      this.requestId = requestId;
      this.bundle = bundle;
      this.replyType = replyType;
      this.strings = strings;
    }
  }

  static IccConnection connectionForApp( String targetPackage )
  {
    GTLog.log(16, TAG, "IccManager.connectionForApp IN: Application: " + targetPackage + "\n");
    IccConnection connection;
    IccConnectionRegistry connRegistry = IccConnectionRegistry.getInstance();
    // An exact key match wins; otherwise the suffixes are tried in order. A suffix found in the
    // target is stripped from its last occurrence and looked up, and that ends the search even if
    // the lookup misses. A suffix not found is appended and looked up instead. Example with suffix
    // ".x": "pkg.a.x" looks up "pkg.a", and "pkg.a" looks up "pkg.a.x". targetPackage must be
    // non-null.
    connection = (IccConnection) connRegistry.get( targetPackage );

    if (connection == null){
      String packageName = null;

      for (final String prefix : DomainSuffixes.suffixes) {
        int targetPosition = targetPackage.lastIndexOf( prefix );
        if (-1 != targetPosition ) {
          packageName = targetPackage.substring(0, targetPosition );
          connection = (IccConnection) connRegistry.get( packageName );
          GTLog.log(16, TAG, "IccManager.connectionForApp : package name = " + packageName + "\n");
          break;
        } else {
          String  comparison = targetPackage.concat(prefix);
          IccConnection comparisonConnection = (IccConnection) connRegistry.get( comparison );
          if (comparisonConnection != null ){
            GTLog.log(16, TAG, "IccManager.connectionForApp: matched connection: " + comparison + "\n");
            connection = comparisonConnection;
            break;
          }
        }
      }
    }

    return connection;
  }

  /**
   * Find a connection for the target app; otherwise take the connection of the target package and
   * register it for the target app as well.
   *
   * @param targetApp
   * @param targetPackage
   * @return connection if found.
   */
  static IccConnection connectionForPackage( String targetApp, String targetPackage )
  {
    IccConnection connection = connectionForApp(targetApp);
    if( null == connection)
    {
      IccConnectionRegistry connRegistry = IccConnectionRegistry.getInstance();
      connection = (IccConnection) connRegistry.get(targetPackage);

      if (connection != null )
      {
        // The package's connection is also registered under targetApp, so one connection can sit
        // under several keys until removeConnection clears them all.
        connRegistry.put( targetApp, connection );
      }
    }

    return connection;
  }

  final IccConnection createAndAddConnection( String target, boolean isClient )
  {
    GTLog.log( 16, TAG, "createAndAddConnection application =" + target + "\n");

    // An existing connection found under the name or a suffix variant is returned as is, and
    // isClient is then ignored.
    IccConnection connection = connectionForApp( target );

    if( connection == null )
    {
      GTLog.log( 16, TAG, "createAndAddConnection isClient=" + isClient + "\n" );

      connection = new IccConnection( target, this, isClient );

      IccConnectionRegistry.getInstance().put( target, connection );
    }

    return connection;
  }

  private static void removeConnection(String target)
  {
    GTLog.log(16, TAG, "+ removeConnection(" + target + ")\n");

    IccConnection connection = connectionForApp(target);

    if(connection!=null)
    {
      // Removes every registry entry that points at this connection, aliases included, before
      // closing it.
      IccConnectionRegistry.getInstance().values().removeAll(Collections.singleton(connection));
      connection.close();
    }

    // Runs even when no connection was found, so the key-agreement container for this target is
    // always dropped.
    cryptoContainers.remove(target);
    GTLog.log(16, TAG,
            "- removeConnection(" + target + ") removed=" + ((connection == null) ? "no" : "yes"));
  }

  static void closeConnection(IccConnection connection)
  {
    // The peer certificate and user-match flag are cached under the connection name before
    // removal, for sendToLocal and processStreamPush to reuse.
    String application = connection.getName();

    if (connection.isClient())
    {
      certificateCache.put(application, connection.serverCertificate);
    }
    else
    {
      certificateCache.put(application, connection.clientCertificate);
    }

    userMatchCache.put( application, connection.isEnterpriseUserMatch() );

    // Check if this was the real connection object or it was registered against package.
    IccConnection connectionSearchResult = connectionForApp( application );

    // Removal happens only if this object is still registered under its name or its target
    // package; a newer connection registered under those keys is left in place.
    if( connectionSearchResult == connection )
    {
      // real
      removeConnection( application );
    }
    else
    {
      // not real
      String targetPackage = connection.getTargetPackage();
      connectionSearchResult = connectionForApp( targetPackage );

      if( connectionSearchResult == connection )
      {
        removeConnection( targetPackage );
      }
      else
      {
        GTLog.log( 13, TAG, "Attempt to remove new connection object when closing, rejecting\n" );
      }
    }
  }

  private void reportConnectionError( IccConnection connection, String message )
  {
    this.sendRemoteIccErrorMessage( connection, 500, message, null );
  }

  private void sendRemoteIccErrorMessage( IccConnection connection, int errorCode, String errorString, String requestID )
  {
    GTLog.log(12, TAG, "+ sendRemoteIccErrorMessage code=" + errorCode + " message=" + errorString );

    String service = connection.getService();
    String app = connection.getApp();
    String targetPackage = connection.getTargetPackage();

    // Remote errors need all three target fields, which setTarget provides; without them the error
    // is only logged.
    if (service == null || app == null || targetPackage == null){
      GTLog.log(12, TAG, "sendRemoteIccErrorMessage unable to send error as target data not set");
    } else {
      IccMessageHelper.sendErrorMessage(this.urlResolver, service, app, targetPackage, errorCode, errorString, requestID, false, true);
    }
    GTLog.log(12, TAG, "- sendRemoteIccErrorMessage");
  }

  /**
   * Send an error caused by our own call to a listener.
   *
   * @param clientside
   * @param service
   * @param errorString
   */
  public final void sendLocalError( boolean clientside, String service, String errorString )
  {
    ServicesException.ErrorCode errorCode = ServicesException.ErrorCode.SERVICES_GENERAL;
    this.sendLocalIccErrorMessage( clientside, service, errorString, errorCode );
  }

  private void sendLocalIccErrorMessage( boolean clientside, String service, String errorString, ServicesException.ErrorCode errorCode )
  {
    GTLog.log( 12, TAG, "sendLocalIccErrorMessage() " + errorString + "\n" );

    Bundle bundle = new Bundle();
    Integer integer = new Integer(errorCode.getCode());

    bundle.putSerializable("GDServicesBundleTypeKey", "GDBundleTypeError");
    bundle.putSerializable("GDBundleErrorCode", integer);
    bundle.putSerializable("GDServicesErrorMessageKey", errorString);

    // Uses the request id most recently stored on that target's connection, or null when no
    // connection is registered.
    String requestID = getRequestId( service );

    if( clientside )
    {
      this.clientListener.onReceiveMessage(service, bundle, null, requestID);
    }
    else
    {
      this.serverListener.onReceiveMessage(service, null, null, null, bundle, null, requestID);
    }
  }

  private static String getRequestId( String target )
  {
    String requestId = null;

    if( target != null )
    {
      IccConnection connection = connectionForApp(target);

      if (connection != null)
      {
        requestId = connection.requestId;
      }
    }

    return requestId;
  }

  private boolean isIccReceivingActivity( String targetPackage )
  {
    // Returns false when no package is found, so callers then apply their enterprise-user checks.
    GfePackage gp = GfePackageResolver.findGfePackage(getContext());
    if(gp != null){
      return targetPackage.equals(gp.getIccReceivingActivityName());
    }
    return false;
  }
  
  /**
   * Send an error notifying the caller that an error occurred.
   *
   * @param connection
   * @param clientside
   * @param errorString
   */
  final void onConnectionError( IccConnection connection, boolean clientside, String errorString )
  {
    GTLog.log(12, TAG, "+ onConnectionError(isClient=" + clientside + ") " + errorString + "\n");
    
    String application = connection.getName();
    // The request id is read before removeConnection, because afterwards the connection can no
    // longer be found by name.
    String requestID = getRequestId( application );

    this.removeConnection( application );

    if (clientside)
    {
      this.clientListener.onError(application, -1, errorString, requestID);
      this.sendLocalError(true, application, "connection error client (" + errorString + ")");
    } else
    {
      sendRemoteIccErrorMessage(connection, 500, "connection error server (" + errorString + ")", requestID);
    }

    GTLog.log(12, TAG, "- onConnectionError");
  }

  public final void setSideChannelDispatcher(IccRequestQueue dispatcher)
  {
    this.sideChannelDispatcher = dispatcher;
  }

  public static String popRequestApp(String requestId)
  {
    // Get-and-remove, so each stored target is handed out once; null when nothing was stored for
    // the id.
    String result = requestApps.get(requestId);
    requestApps.remove( requestId );
    return result;
  }

  public final Context getContext() {
    return context;
  }

  /**
   * Returns the live static map, not a copy, so package callers share entries with this class.
   */
  static HashMap< String, GTContainerCrypto > getCryptoContainers() {
    return cryptoContainers;
  }

  static HashMap< String, GTContainerCrypto > getBackupCryptoContainers() {
    return backupCryptoContainers;
  }

  private int nextRequestId(){
    // The counter starts at 0, so the first id is 1; its caller sendToLocal is synchronized, which
    // serializes the increment.
    requestCounter += 1;
    return requestCounter;
  }
}
