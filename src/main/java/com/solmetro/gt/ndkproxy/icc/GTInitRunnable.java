/*
 * Runnable that calls GTInit.initialize on whatever thread runs it, logging entry and exit under
 * the GTInitTask tag.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class GTInitRunnable implements Runnable {

    @Override
    public final void run() {
        GTLog.log(16, "GTInitTask", "run() IN\n");
        GTInit.initialize();
        GTLog.log(16, "GTInitTask", "run() OUT\n");
    }

}
