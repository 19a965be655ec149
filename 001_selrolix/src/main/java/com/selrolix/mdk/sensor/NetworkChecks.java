/*
 * Checks before network work that the network can be used. When the flag is set, offline mode is
 * rejected first, and then SdkEnvironment must report internet access. The method returns normally
 * only on success; any other outcome leaves through the labeled block with its cause wrapped.
 */
package com.selrolix.mdk.sensor;

import com.selrolix.mdk.MdkException;

public abstract class NetworkChecks {
   public static void checkConnectivity(boolean performReachabilityIndependentOfNetwork) throws MdkException {
      Exception error;
      // Every failure, the offline check included, is reported as ServerUnreachable.
      failure: {
         if (performReachabilityIndependentOfNetwork) {
            try {
               if (NetworkEngine.offlineMode) {
                  throw new MdkException.Network.OfflineMode();
               }
            } catch (Exception e) {
               error = e;
               break failure;
            }
         }

         try {
            if (!SdkEnvironment.INSTANCE.hasInternet()) {
               throw new MdkException.Network.NoInternet();
            }

            // This is the only normal exit: leaving the labeled block means error holds the cause.
            return;
         } catch (Exception e) {
            error = e;
         }
      }

      throw new MdkException.Network.ServerUnreachable(error);
   }
}
