// Stand-in for Google's ads SDK, which no registry reached here serves: the banner is a plain
// box that says "Ad" once an ad was loaded into it. It fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xffdddddd);
        setText("Ad");
    }
}
