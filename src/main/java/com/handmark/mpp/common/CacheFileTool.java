/*
 * Persists an ISerializable object to one named file, either in the app's private storage or, for
 * cache files when an SD card is present, under an SD directory. Save and Load open a stream
 * through OpenWriter or OpenReader, write or read a version-code header, then pass the stream to
 * the object. In SD mode, both first call sdFileGet, which moves any private-storage copy of the
 * file onto the SD directory.
 */
package com.handmark.mpp.common;

import android.content.Context;
import android.util.Log;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CacheFileTool {
    protected final static String TAG = "CacheFileTool";
    protected String mFileName = "";
    protected String mSdDir = "";
    protected Context mContext = null;
    private boolean mStoreOnSD = false;
    
	public CacheFileTool(String aFileName, Context ctx, boolean isCache) {
	    mFileName = aFileName;
	    mContext = ctx;
	    // SD storage is decided once here; later changes in card status do not affect this
	    // instance.
	    mStoreOnSD = (isCache && Configuration.getSDCardStatus());
	    if (mStoreOnSD)
	        mSdDir = Configuration.getSDCardRoot() + Configuration.sdlocation();
	}

	public static void clearSDcard() {
	    if (Configuration.getSDCardStatus()) {
	        File sdDir = new File(Configuration.getSDCardRoot() + Configuration.sdlocation());
	        if (sdDir.exists())
	            deleteDirectory(sdDir);
	    }
	}
	
	/**
	 * Any stale .tmp sibling is cleared first so the rename has a free target. If the rename
	 * fails, the second removeDir finds nothing and the original stays.
	 */
	public static void fastRemoveDir(File file) {
		if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
			Diagnostics.d(TAG, "Removing " + file.getAbsolutePath());
		}
		try {
			File remove = new File(file.getPath() + ".tmp");
			removeDir(remove);
			file.renameTo(remove);
			removeDir(remove);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void removeDir(File remove) {
		try {
			if (remove.exists()) {
				// The path goes as its own argument, and the removal is awaited and released.
				String[] cmd = { "rm", "-r", remove.getAbsolutePath() };
				Runtime run = Runtime.getRuntime();
				Process rm = run.exec(cmd);
				rm.waitFor();
				rm.destroy();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes children depth first, then the path itself, returning false when the path is absent
	 * or a non-empty directory remains.
	 */
	static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	        File[] files = path.listFiles();
	        for(int i=0; files!=null && i<files.length; i++) {
	            if(files[i].isDirectory()) {
	                deleteDirectory(files[i]);
	            }
	            else {
	                files[i].delete();
	            }
	        }
	    }
	    return( path.delete() );
	}

	/**
	 * Returns false when the file cannot be opened or a step throws, otherwise the object's
	 * Serialize result; the writer is closed either way.
	 */
	public boolean Save(ISerializable obj) {
		boolean bResult = false;
		Writer = OpenWriter();
		if (Writer == null)
			return bResult;

		try {
		    // The header is the version code as text, e.g. 42 is written as "42", which Load
		    // parses back to 42 for Deserialize.
		    String versioncode = "" + Configuration.getVersionCode();
		    Diagnostics.d(TAG, "Save " + mFileName + " v" + versioncode);
		    Writer.writeUTF(versioncode);
			bResult =obj.Serialize(Writer);
		} catch (Exception e) {
		    Diagnostics.e(TAG, e);
		}
		
		try {
			Writer.flush();
			Writer.close();
		} catch (IOException e) {
		    Diagnostics.w(TAG, e);
		}

		return bResult;
	}
	
	/**
	 * A missing or unopenable file returns true, leaving the object untouched; a caught read
	 * failure returns false.
	 */
	public boolean Load(ISerializable obj) {
		boolean bResult = false;
		Reader = OpenReader();
		if (Reader == null)
			return true;

		try {
			String version = Reader.readUTF();
			Diagnostics.d(TAG, "Load " + mFileName + " v" + version);
			int iVersion = Utils.ParseInteger(version);
		
			bResult = obj.Deserialize(Reader, iVersion);
		} catch (EOFException eof) {
            Diagnostics.w(TAG, eof);
        } catch (IOException e) {
            Diagnostics.w(TAG, e);
        } catch (OutOfMemoryError e) {
            GatewayApp.tryMemoryRecovery();
            Diagnostics.w(TAG, e);
        }
        finally {
		    try {
		        Reader.close();
	        } catch (IOException e) {
	            Diagnostics.w(TAG, e);
	        }
		}
	
		return bResult;
	}

	
	/**
	 * Each Save and Load reassigns these shared fields, so one instance should not run them
	 * concurrently.
	 */
	protected DataOutputStream Writer = null;
	protected DataInputStream Reader = null;
	
	/**
	 * Copies the whole private file into sdFile in one transfer, closing both channels even when
	 * it throws.
	 */
	protected void copyCacheFileNIO(String deviceFile, File sdFile) throws IOException {
	    FileChannel src = null;
	    FileChannel dst = null;
	    try {
	        FileInputStream srcStream = mContext.openFileInput(deviceFile);
	        src = srcStream.getChannel();
	        
	        dst = new FileOutputStream(sdFile).getChannel();
	        dst.transferFrom(src, 0, src.size());
	    }
	    finally {
	        if (src != null) src.close();
            if (dst != null) dst.close();
        }
	}

	public boolean sdFileExists() {
	    File sdFile = new File(mSdDir + mFileName);
	    return sdFile.exists();
	}
	
	/**
	 * Returns the SD path even if no file exists there. Example: a private copy modified at 2000
	 * and an SD copy at 1000 gives delete, recreate and copy; an SD copy newer than the private
	 * one is kept.
	 */
	protected File sdFileGet() {
        File deviceFile = mContext.getFileStreamPath(mFileName);

        File sdFile = new File(mSdDir + mFileName);

        try {
            File sDir = new File(mSdDir);
            if (!sDir.exists()) {
                sDir.mkdirs();
            }
            
            if (deviceFile.exists()) {
                if (sdFile.exists() && deviceFile.lastModified() > sdFile.lastModified()) {
                    sdFile.delete();
                }
                // A newer SD copy is kept; only a missing one is filled from the device file.
                if (sdFile.createNewFile())
                    copyCacheFileNIO(mFileName, sdFile);
                // Reached whenever the private copy existed and no IOException occurred, including
                // when the newer SD copy was kept.
                mContext.deleteFile(mFileName);
            }
        }
        catch (IOException e) {
            Diagnostics.w(TAG, e);
        }
	    return sdFile;
	}
	
	protected DataInputStream OpenReader() {
		DataInputStream result =null;

		try {
			if (mContext != null) {
			    if (mStoreOnSD) {
			        File sdFile = sdFileGet();
			        // If no SD file exists after migration, the result is null, which Load treats
			        // as nothing to read.
			        if (sdFile.exists()) {
			            result = new DataInputStream(new FileInputStream(sdFile));
			        }
	            }
		        else {
		            FileInputStream stm = mContext.openFileInput(mFileName);
		            result =new DataInputStream(stm);
		        }
			}
		} catch (FileNotFoundException fnf) {
			//do nothing in case file is missing
		} catch (Exception e) {
            Diagnostics.e(TAG, e);
		}	

		return result;
	}

	protected DataOutputStream OpenWriter() {

		DataOutputStream result = null;
		try {
			if (mContext != null) {
                if (mStoreOnSD) {
                    File sdFile = sdFileGet();
                    // Opening the stream truncates the file, so the migrated contents are replaced
                    // by the new save.
                    result = new DataOutputStream(new FileOutputStream(sdFile));
                }
                else {
                    FileOutputStream stm = mContext.openFileOutput(mFileName,
                            Context.MODE_PRIVATE);
                    result=new DataOutputStream(stm);
                }
			}
		} catch (FileNotFoundException e) {
		    Diagnostics.w(TAG, e);
		} catch (Exception e) {
		    Diagnostics.e(TAG, e);
		}

		return result;
	}

	
	
  }
