/*
 * Gets credentials from a bound remote service and copies them into the AuthManager singleton.
 * getAuthInformation binds by intent action, then waits on syncLock until the connection callback
 * fills mService. It then runs the remote call on a worker thread and waits again, until the
 * worker finishes or cancel() wakes it. syncLock, mService, mAuth and the two flags are shared by
 * the caller, the connection callback, the worker and cancel. If bindService returns false,
 * nothing is fetched and the AuthManager is returned without an update or an exception.
 */
package com.sec.android.sCloudBackupApp.Auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;
import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudRelayData.RemoteService.IsCloudRemoteService;

public class AuthControlForOldDataRelay implements IAuthControl 
{
	private static final String TAG = "AuthControl";
	private static final String ACCESS_TOKEN = "com.sec.android.samsungcloudsync.AccessToken";
	
	/**
	 * Written by the worker thread and read by the caller after the second wait.
	 */
	private AuthInformation mAuth;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected, the worker, or the caller's
	 * cleanup. A non-null value means the binding still needs unbindService.
	 */
	private IsCloudRemoteService mService = null;
	/**
	 * One monitor serves both waits: waiting for the binding and waiting for the worker. Any
	 * notify on it wakes whichever wait is active.
	 */
	private final Object syncLock = new Object();
	private AuthManager mAuthManager = null;
	/**
	 * Set from another thread by cancel(), and reset at the start of each getAuthInformation, so
	 * only a cancel made during a call has any effect.
	 */
	private boolean mbCancelled = false;
	/**
	 * Lets the caller skip the second wait if the worker has already finished.
	 */
	private boolean mbAuthDone = false;
	
    private ServiceConnection mPushClientConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // asInterface wraps the binder in the remote interface. Its non-null result is what
            // the waiting caller checks.
            mService = IsCloudRemoteService.Stub.asInterface(service);
            if ( mService == null ) 
            {
            	LOG.f(TAG, "onServiceConnected : There is BindingService Error.");            	
            } 
            else 
            {
            	LOG.f(TAG, "onServiceConnected : Binded.");            	
            }
            
            // Wakes the caller in its first wait, whether or not the binding gave a usable
            // interface.
            synchronized (syncLock)
            {
                syncLock.notify();
                LOG.f(TAG, "onServiceConnected : notify to performSync.");            	
            }
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            mService = null;
            LOG.f(TAG, "onServiceDisconnected : unBinded.");            	
        }
    };	

	public AuthControlForOldDataRelay()
	{
		// create() returns the process-wide instance, so the result is shared with the other
		// IAuthControl implementations.
		mAuthManager = AuthManager.create();
	}

	public void cancel()
	{
		// The flag is set before notify, so a caller woken by it sees the cancel and throws
		// SyncException(9).
		mbCancelled = true;
        synchronized (syncLock)
        {
		    syncLock.notify();
        }
	}
    
	public AuthManager getAuthInformation(final Context context, final String clientEndTime, final boolean bFresh) throws SyncException, IllegalArgumentException
	{
		mbCancelled = false;
		// A stale interface from an earlier call must not satisfy the null checks below.
		mService = null;
		
        Intent intent = new Intent(ACCESS_TOKEN);
        // If this returns false, the whole block is skipped and the method returns mAuthManager
        // unchanged.
        boolean bResult = context.bindService(intent, mPushClientConnection, Context.BIND_AUTO_CREATE);
        if( bResult == true ) 
        {
	      	// If onServiceConnected has already set mService, the wait is skipped. It is checked again
	      	// under syncLock, so a connection that comes between the two checks is not missed.
	      	if (mService == null) 
	      	{
	            try 
	            {
	                synchronized (syncLock) 
	                {
	                	if (mService == null)
		                	syncLock.wait();
	                }
	      		} 
	           	catch (InterruptedException e) 
	           	{
	            	LOG.f(TAG, "getAuthInformation: INTERRUPTED - wait().");
	            	if(mService != null)
	            	{
	            		context.unbindService(mPushClientConnection);
	            		mService = null;
	            	}

	            	// An interrupt while binding ends the request with the same code 9 that cancel
	            	// uses.
	            	throw new SyncException(9);
	            }
	        }

	      	if (mService == null) 
	      	{
	        	// mService is still null means IsCloudRemoteService failed to connect
	      		context.unbindService(mPushClientConnection);
	      		// The caller was woken without a connection: by cancel (code 9), or by a callback
	      		// that produced a null interface (code 6).
	      		if(mbCancelled == true)
	      			throw new SyncException(9);
	      		else
	      			throw new SyncException(6);
	      	}
	      	// mAuth is reset before the worker runs, so a failed remote call leaves this value in
	      	// place of an earlier result.
	      	mAuth = AuthInformation.CREATOR.createFromParcel(null);
	      	
            
            // The binder call runs off the calling thread, so cancel() can release the caller
            // while the remote call is still blocked.
            Thread getAuthThread = new Thread(new Runnable()
            {
                public void run() 
                {
                    if (mService != null) 
                    {
                        try
                        {
                            // On RemoteException, mAuth keeps the value set just before the thread
                            // started.
                            mAuth = mService.getAuthInformation(bFresh);
                        } 
                        catch (RemoteException e) 
                        {
                            LOG.f(TAG, "getAuthInformation.run(): FAILED - RemoteService.");
                        }    
                    }

                    if (mService != null)
                    {
                        // The worker unbinds itself once the call ends, so the caller usually
                        // finds mService already null.
                        context.unbindService(mPushClientConnection);
                        mService = null;
                    }

                    synchronized (syncLock) 
                    {
                        // Setting the flag under the lock, before notify, keeps the caller from
                        // waiting after the worker has finished.
                        mbAuthDone = true;
                        syncLock.notify();
                    }
                }
            });
            // Cleared before start(), so a fast worker cannot have its true value overwritten.
            mbAuthDone = false;
            getAuthThread.start();

            try 
            {
                synchronized (syncLock) 
                {
                	// A worker that finished before this wait has set mbAuthDone, so its notify is
                	// not lost.
                	if (!mbAuthDone && !mbCancelled)
                		syncLock.wait();
               	}
               	
        	} 
           	catch (InterruptedException e) 
           	{
            	LOG.f(TAG, "getAuthInformation: INTERRUPTED - wait().");
            	// Request is cancelled
        		throw new SyncException(9);            	
            }
           	
           	// On cancel, the worker may still be running. Its result is dropped, and it unbinds on
           	// its own when it finishes.
           	if(mbCancelled == true)
          	{
				throw new SyncException(9);
          	} 

           	// Unbinds only if the worker has not done so already.
           	if (mService != null) 
           	{
           		context.unbindService(mPushClientConnection);
           		mService = null;
           	}
			// Validation happens here. A non-zero status or a missing field throws
			// SyncException(3).
			mAuthManager.updateAuthInformation(mAuth);
		}

		return mAuthManager;
	}	
}
