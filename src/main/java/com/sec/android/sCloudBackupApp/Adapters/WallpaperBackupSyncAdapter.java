/*
 * Backs up and restores the wallpaper files that WallpaperBuilder lists, through the file service
 * of SCloudBackupServiceManager. On backup, updatetoServer uploads the files first and then passes
 * the record lists to the base adapter. The upload makes two passes over the list: one adds up
 * local file sizes and the other reads, hashes and uploads each file. On restore,
 * downloadFileFromORS adds up remote sizes from metadata, then downloads each file into the
 * content provider before the base class updates the local database. Public static counters and
 * the transaction id hold progress state for both directions.
 */
package com.sec.android.sCloudBackupApp.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncStats;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.sec.android.sCloudBackupApp.Builders.AbstractBuilder;
import com.sec.android.sCloudBackupApp.Builders.WallpaperBuilder;
import com.sec.android.sCloudBackupApp.Constants.WallpaperContract;
import com.sec.android.sCloudBackupApp.Record.ORSResponse;
import com.sec.android.sCloudBackupApp.Record.RecordBase;
import com.sec.android.sCloudBackupApp.Record.RecordORSItem;
import com.sec.android.sCloudBackupApp.Record.RecordSetItem;
import com.sec.android.sCloudBackupApp.ServiceManager.SCloudBackupServiceManager;
import com.sec.android.sCloudBackupApp.ServiceManager.ServerCommonConstants;
import com.sec.android.sCloudBackupApp.Util.LOG;
import com.sec.android.sCloudBackupApp.Util.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class WallpaperBackupSyncAdapter extends AbstractBackupSyncAdapter {
	private static final String TAG = "WallpaperSyncAdapter";
	/**
	 * Goes after "/" plus a device id, so remote paths look like
	 * "/<deviceId>/mnt/sdcard/Wallpaper/<filename>". The download fallback uses the same folder
	 * with no device id in front.
	 */
	private static final String SERVER_WALLPAPER_FOLDER="/mnt/sdcard/Wallpaper/";
	
	/**
	 * Static, so every instance shares these counters. uploadFileToORS zeroes the two upload
	 * counters and downloadFileFromORS zeroes the download total, each when it starts.
	 */
	public static long mTotalUploadFileSize = 0, mUplaodedFileSize = 0, mTotalDownloadFileSize;
	/**
	 * Set from getTransactionID() at the start of each upload run and each download run.
	 */
	public static int mCurrentTransactionID;	
	
	@Override public void initialize(Context context) {}
	
	public WallpaperBackupSyncAdapter(Context context) {
		super(context);
		// The service manager is built per instance with this adapter's cid and mClientDeviceId,
		// so super(context) must run first.
		mServiceManager = new SCloudBackupServiceManager(context, getCid(), mClientDeviceId,true);	}	

	@Override
	public String getSyncAdapterName() {
		// Also used as the prefix of the "FirstBackup" key read from the SyncMetaData preferences.
		return "HOMESCREEN";
	}

	@Override
	public Uri getContentUri() {
		return WallpaperContract.CONTENT_URI_SYSTEM;
	}

	@Override
	public AbstractBuilder getBuilder() {
		// Returns a new builder on each call. downloadFileFromORS calls this only when mBuilder is
		// still null.
		return new WallpaperBuilder(mProvider,mAccount,mContext);
	}
	
	@Override
	public String getTag() {
		return TAG;
	}
	
	@Override
	public Uri getBackupProgressContentUri(){
		return WallpaperContract.CONTENT_URI_BACKUP_PROG;
	}

	@Override
	public Uri getBackupTableContentUri() {
		return WallpaperContract.CONTENT_URI_BACKUP;
	}
	
	@Override
	public String getCid() {
                return "YOUR_CLOUD_CID";
        }
	    
	    @Override
		protected void updatetoServer(List<RecordSetItem> setList,
				List<RecordBase> deleteList) throws SyncException,
				RemoteException {
	         // Files go up before the base class sends records. If uploadFileToORS throws,
	         // super.updatetoServer never runs.
	         uploadFileToORS();
	         super.updatetoServer(setList, deleteList);
		}
	    
	    /*
		 * This function is responsible for uploading the wallpapers to ORS
		 * server.
		 */
		protected void uploadFileToORS() throws SyncException, RemoteException {
			String messageDigest = null;
			ByteArrayOutputStream out = null;
			ParcelFileDescriptor pf = null;
			FileInputStream fin = null;

			// mBuilder must already be a WallpaperBuilder. A null builder throws
			// NullPointerException here, and a builder of another type fails the cast.
			List<String> fileUploadArr = ((WallpaperBuilder) mBuilder).getFileUploadList();
			List<RecordORSItem> recordORSItemList = new ArrayList<RecordORSItem>();
			SharedPreferences metadata = mContext.getSharedPreferences("SyncMetaData",Context.MODE_PRIVATE);
			ORSResponse fileUploadRes = null;

			boolean bException = false;
			mCurrentTransactionID = getTransactionID();

			mTotalUploadFileSize = 0;
			mUplaodedFileSize = 0;

			// First pass: sum up the sizes of all files to upload
			for (int i = 0; i < fileUploadArr.size(); i++) {
				String currFilename = fileUploadArr.get(i);
				// The plain break statements in the catch blocks leave the enclosing for loop, not
				// only this labeled block, so the first failing file ends the pass.
				uploadBlock: {
					recordORSItemList.add(new RecordORSItem(currFilename, currFilename));
					pf = null;

					try {
						// Cancellation is checked once per file. The catch below turns it into
						// bException, so the method reports SyncException(4) rather than 9.
						if (mbSyncCanceled)
							throw new SyncException(9);
							Uri uri = WallpaperContract.CONTENT_URI.buildUpon().appendQueryParameter("filename", currFilename).build();
							metadata.getBoolean((this.getSyncAdapterName()+ "FirstBackup"), false);
							// A null descriptor is not an error: that file adds nothing to the
							// total and the loop moves on.
							pf = mProvider.openFile(uri, null);
							if (pf != null) {
								LOG.i(TAG, "Uploded File Name = "+ currFilename+ ", size = "+ pf.getStatSize());
								// For example, files of 200 KB and 300 KB give
								// mTotalUploadFileSize of 500 KB before any upload starts.
								mTotalUploadFileSize += pf.getStatSize();
							}
						
						} catch (SyncException s) {
							s.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: SyncException - "+ s.getMessage());
							bException = true;
							break;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: FileNotFoundException - "+ e.getMessage());
							bException = true;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: IOException - "
											+ e.getMessage());
							bException = true;
							break;
						} catch (RemoteException e) {
							e.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: RemoteException - "
											+ e.getMessage());
							// RemoteException is rethrown as is, skipping the SyncException(4) at
							// the end. The finally block still closes the descriptor.
							throw e;
						} finally {
							if (pf != null)
								try {
									// Each descriptor is closed after sizing and reopened in the
									// second pass.
									pf.close();
								} catch (IOException e) {
									e.printStackTrace();
									LOG.f(getTag(),
											"IO Exception when Closing/Flushing ParcelFileDescriptor");
								}
						}
				} // uploadBlock
			}

			// The first pass's items are dropped, so each upload call sends only its own file's item.
			recordORSItemList.clear();
			// Called once the totals are known and before any file is uploaded.
			mServiceManager.getFileServiceManager().updateVariable();

			LOG.i(TAG, "totalFileSize= " + mTotalUploadFileSize);

			// Second pass: read each file and upload it
			for (int i = 0; i < fileUploadArr.size(); i++) {
				String currFilename = fileUploadArr.get(i);
				uploadBlock: {
					// The list holds only the current file's item for the uploadFile call. It is
					// cleared at the bottom of each successful iteration.
					recordORSItemList.add(new RecordORSItem(currFilename, currFilename));
					pf = null;
					out = null;
					// These are reset each iteration, so a file whose descriptor is null leaves
					// fileUploadRes null and takes the "no file" branch instead of reusing the
					// previous file's response.
					fileUploadRes = null;
					messageDigest = null;

					try {
						if (mbSyncCanceled)
							throw new SyncException(9);
							Uri uri = WallpaperContract.CONTENT_URI.buildUpon().appendQueryParameter("filename", currFilename).build();
							metadata.getBoolean((this.getSyncAdapterName()+ "FirstBackup"), false);
							pf = mProvider.openFile(uri, null);
							if (pf != null) {							
								fin = new FileInputStream(
										pf.getFileDescriptor());
								out = new ByteArrayOutputStream();
								int noOfBytesRead = 0;
								// The whole file is collected in memory in out, so memory use is
								// about the file size plus this 1 MiB buffer.
								byte[] buffer = new byte[1 * 1024 * 1024];
								while ((noOfBytesRead = fin.read(buffer, 0, buffer.length)) != -1) {
									out.write(buffer, 0, noOfBytesRead);
								}
								try {
									// BigInteger with signum 1 treats the digest as non-negative,
									// and %032x pads to 32 hex digits so leading zero bytes are
									// kept. If MD5 is unavailable, messageDigest stays null and
									// the upload still goes ahead.
									messageDigest = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(out.toByteArray())));
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								}
								// Sends the whole byte array, stamped with mTimeManager's current
								// time, to the client device's folder.
								fileUploadRes = mServiceManager
										.getFileServiceManager().uploadFile(recordORSItemList, currFilename,
												String.valueOf(mTimeManager.getCurrentTime()),
												"/"+ mClientDeviceId +SERVER_WALLPAPER_FOLDER, currFilename, false,
												out.toByteArray());
							}

						} catch (SyncException s) {
							s.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: SyncException - "+ s.getMessage());
							bException = true;
							break;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: FileNotFoundException - "+ e.getMessage());
							bException = true;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: IOException - "
											+ e.getMessage());
							bException = true;
							break;
						} catch (RemoteException e) {
							e.printStackTrace();
							LOG.e(TAG,
									"updatetoServer - WallPaper: RemoteException - "
											+ e.getMessage());
							throw e;
						} finally {
							try {
								if (pf != null) {
									// Added for every file whose descriptor opened, whether or not
									// its upload later succeeds.
									mUplaodedFileSize += pf.getStatSize();
									pf.close();								
								}
								if(fin != null){
									fin.close();
								}
								if(out != null){
									// Only flushes the in-memory stream; nothing is written to a
									// file here.
									out.flush();
								}
							} catch (IOException e) {
								e.printStackTrace();
								LOG.f( getTag(),
										"IO Exception when Closing/Flushing ParcelFileDescriptor");
							}
						}

						// Code 0 is success. Codes 20003 and 20004 go to notifyServerStoragefull()
						// without setting bException, so the loop goes on to the next file. Any
						// other code stops the loop and ends the call with SyncException(4). A file
						// with no descriptor was not uploaded and is skipped.
						if (fileUploadRes == null) {
							// Logged as an error but does not set bException.
							LOG.e(TAG, "updatetoServer - WallPaper: no file " + currFilename);
						} else if (fileUploadRes.getResponseCode() != 0) {
							if (fileUploadRes.getResponseCode() == ServerCommonConstants.KVS_SERVER_STORAGE_FULL
									|| fileUploadRes.getResponseCode() == ServerCommonConstants.ORS_SERVER_STORAGE_FULL) {
								notifyServerStoragefull();
							} else {
								bException = true;
								break;
							}
						} else {
							LOG.e(TAG,
									"updatetoServer - WallPaper: Upload SUCCESS !!! ");
							// The checksum setting is chosen by position in the builder's list.
							// Index 0 stores LOCKSCREEN_WALLPAPER_CHECKSUM, index 1 stores
							// WALLPAPER_CHECKSUM, and later indexes store nothing. If hashing
							// failed, null is stored.
							if (i == 0) {
								android.provider.Settings.System.putString(
										mContext.getContentResolver(),
										"LOCKSCREEN_WALLPAPER_CHECKSUM", messageDigest);
							}
							if (i == 1) {
								android.provider.Settings.System.putString(
										mContext.getContentResolver(),
										"WALLPAPER_CHECKSUM", messageDigest);
							}
						}

						recordORSItemList.clear();
				} // uploadBlock
			}
			// Raised after both passes whenever either pass set the flag, including a cancellation
			// caught inside a pass.
			if (bException)
				throw new SyncException(4);
		}	    
        @Override
        public void updateLocalDb(SyncStats ss) throws SyncException {
         // Downloads run before the base class updates the local database, so a failed download
         // leaves the database untouched.
         downloadFileFromORS();
          super.updateLocalDb(ss);
        }
        
        
        protected void downloadFileFromORS() throws SyncException {
        	ORSResponse fileRes = null, oldPathRes = null;
        	boolean downloadOldFiles = false;
        	long currentFileSize = 0;
        	mTotalDownloadFileSize = 0;
        	mCurrentTransactionID = getTransactionID();

        	if(mBuilder == null)
        		mBuilder = getBuilder();

        	List<String> fileUploadArr = ((WallpaperBuilder)mBuilder).getFileUploadList();

        	if(mBuilder == null)
        		LOG.i(TAG, "Wallpaper Builder is NULL");
        	else{
        		for (int i = 0; i < fileUploadArr.size(); i++) {
        			String currFilename = fileUploadArr.get(i);

        			if ( mbSyncCanceled )
        				throw new SyncException(9);

        			// Metadata is looked up under mReqdeviceId, while uploads are written under
        			// mClientDeviceId.
        			fileRes = mServiceManager.getFileServiceManager().getMetadata(
        					"/"+mReqdeviceId+SERVER_WALLPAPER_FOLDER
        					+ currFilename, null);

        			// A non-zero code here is not an error. That file just adds nothing to
        			// mTotalDownloadFileSize.
        			int quotaCode = fileRes.getResponseCode();

        			if (quotaCode == 0) {
        				currentFileSize = fileRes.getFileSize();				
        				LOG.i(TAG, "Downloded File Name = "
        						+ currFilename + ", size = "
        						+ currentFileSize);				
        				// For example, remote sizes of 150 KB and 250 KB give a total of 400 KB,
        				// and the value is logged after the loop.
        				mTotalDownloadFileSize += currentFileSize;
        			}
        		}
        		LOG.i(TAG, "mTotalDownloadFileSize= "+mTotalDownloadFileSize);				
        		mServiceManager.getFileServiceManager().updateVariable();

        		for (int i = 0; i < fileUploadArr.size(); i++) {
        			String currFilename = fileUploadArr.get(i);
        			oldPathRes = null;
        			downloadOldFiles = false;

        			if ( mbSyncCanceled )
        				throw new SyncException(9);

        			try {
        				// The downloaded bytes are read later through getBuffer(). A second
        				// download for the same file replaces them, so the write below uses the
        				// most recent download.
        				fileRes = mServiceManager.getFileServiceManager().downloadFile(
        						"/"+mReqdeviceId+SERVER_WALLPAPER_FOLDER
        						+ currFilename, null, true);
        			} catch (IOException e) {
        				e.printStackTrace();
        				LOG.e(TAG, "updateLocalDb - WallPaper: IOException - " + e.getMessage());
        				throw new SyncException(4);
        			}

        			// Fall back to the old server path without the device id
        			if (fileRes.getResponseCode() != 0
        					&& (fileRes.getResponseCode() == 32006
        					|| fileRes.getResponseCode() == 32002)) {
        				// Only codes 32006 and 32002 lead to a retry at the path with no device-id
        				// prefix. Any other non-zero code leaves oldPathRes null.
        				downloadOldFiles = true;
        				LOG.e(TAG,"updateLocalDb - WallPaper: Downloading wallpaper from old path !!!");
        				try {
        					oldPathRes = mServiceManager.getFileServiceManager().downloadFile(
        							"/mnt/sdcard/Wallpaper/"
        							+ currFilename, null, true);
        				} catch (IOException e) {
        					e.printStackTrace();
        					LOG.e(TAG, "updateLocalDb - WallPaper: IOException - " + e.getMessage());
        					throw new SyncException(4);
        				}
        			}

        			// Reached only when neither download gave code 0. The request fails with
        			// SyncException(4), except when the old path was tried and the file is
        			// "lockscreen_wallpaper_ripple", which is only logged. A failure that doesn't
        			// match this condition skips the file without writing anything. A file the old
        			// path gave is written like one from the device's own path.
        			if (fileRes.getResponseCode() != 0 && (oldPathRes == null || oldPathRes.getResponseCode() != 0)) {
        				// Example: a new-path code of 32001 leaves oldPathRes null. Both
        				// conditions then hold and downloadOldFiles is false, so SyncException(4)
        				// is thrown.
        				if ((oldPathRes == null || oldPathRes.getResponseCode() != 0) &&
        						(oldPathRes == null || oldPathRes.getResponseCode() == 32006 || fileRes.getResponseCode() == 32002)) {
        					LOG.e(TAG, "updateLocalDb - WallPaper: Download FAILED !!! ");
        					if(!downloadOldFiles || !currFilename.equals("lockscreen_wallpaper_ripple")){
        						throw new SyncException(4);
        					}
        					LOG.f(TAG, "updateLocalDb - old path WallPaper: Download of lockscreen_wallpaper_ripple FAILED !!! ");
        				}
        			} else {

        				// The target is the provider file named by the same filename used for the
        				// remote path.
        				Uri uri = WallpaperContract.CONTENT_URI
        						.buildUpon()
        						.appendQueryParameter(
        								"filename",
        								currFilename).build();
        				ParcelFileDescriptor pf = null;
        				FileOutputStream os = null;

        				try {							
        					// FileNotFoundException from opening or writing maps to
        					// SyncException(6). RemoteException and other IO errors map to 4.
        					pf = mProvider.openFile(uri, null);
        					os = new FileOutputStream(pf.getFileDescriptor());
        					os.write(mServiceManager.getFileServiceManager().getBuffer());
        				} catch (RemoteException e) {
        					e.printStackTrace();
        					LOG.e(TAG, "updateLocalDb - WallPaper: RemoteException - " + e.getMessage());
        					throw new SyncException(4);
        				} catch (FileNotFoundException e) {
        					e.printStackTrace();
        					LOG.e(TAG, "updateLocalDb - WallPaper: FileNotFoundException - " + e.getMessage());
        					throw new SyncException(6);
        				} catch (IOException e) {
        					e.printStackTrace();
        					LOG.e(TAG, "updateLocalDb - WallPaper: IOException - " + e.getMessage());
        					throw new SyncException(4);
        				}finally{
        					try{
        						if(pf != null){			
        							pf.close();
        						}
        						if(os != null){			
        							os.close();
        						}
        					} catch (IOException e) {
        						e.printStackTrace();
        						LOG.f(getTag(), "IO Exception when closing ParcelFileDescriptor/FileOutputStream");
        					}
        				}
        			}
        		}
        	}
		}
        
        @Override
        protected String getAccountName() {
                return null;
        }
        
        @Override
        protected String getAccountType() {
                return null;
        }
        
        @Override
        public void cancelSync() {
                super.cancelSync();
                // Closes the file service manager after the base cancellation. The upload and
                // download loops check mbSyncCanceled only between files.
                mServiceManager.getFileServiceManager().close();
        }
}
