/*
 * Defers one call: when run, hands the captured zzov to zzb on the enclosing zzog's zzVf.
 */
package com.google.android.gms.internal;

class zzog$1 implements Runnable {

    final zzog this$0;
    final zzov val$zzsW;
    
    zzog$1(zzog this0, zzov value) {
        this$0 = this0;
        val$zzsW = value;
    }

    @Override
    public void run() {
        this$0.zzVf.zzb(val$zzsW);
    }
}
