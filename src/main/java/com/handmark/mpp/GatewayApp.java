/*
 * Keeps one process-wide registration of the application behind the IGatewayApp interface, so
 * static code can reach its context, main class and memory recovery without holding a reference to
 * it. setApp must run first: it stores the implementation and builds the shared Kernel from its
 * context. Until then, each accessor logs an error and returns null or does nothing.
 */
package com.handmark.mpp;

import android.content.Context;
import android.util.Log;

import com.handmark.mpp.data.Kernel;

public class GatewayApp {
    public interface IGatewayApp {
        public Context getAppContext();
        public Class<?> getMainClass();
        public void tryMemoryRecovery();
        public void onTerminate();
    }
    
    private final static String tag = "GatewayApp";

    public static Kernel kernel;
    private static IGatewayApp app;
    
    public static boolean handlesUncaughtExceptions = false;

    private GatewayApp() {
    }
    
    public static void setApp(IGatewayApp appl) {
        if (appl != null ) app = appl;
        // The kernel is built only on the first registration; later calls replace the app but keep
        // the kernel made from the first context.
        if (kernel == null) {
            kernel = new Kernel(appl.getAppContext());
        }
    }

    public static Context getAppContext() {
        if (app == null) { 
            Log.e(tag, "no app registered!");
            return null;
        }
        return app.getAppContext();
    }
    
    public static void tryMemoryRecovery() {
        if (app == null) { 
            Log.e(tag, "no app registered!");
            return;
        }
        app.tryMemoryRecovery();
    }

    public static Class<?> getMainClass() {
        if (app == null) { 
            Log.e(tag, "no app registered!");
            return null;
        }
        
        return app.getMainClass();
    }

    /**
     * Called from the app's own onTerminate, so it does not call that back.
     */
    public static void onTerminate() {
        if (kernel != null) {
            kernel.onDestroy();
        }
        if (app == null) { 
            Log.e(tag, "no app registered!");
        }
    }
    
}
