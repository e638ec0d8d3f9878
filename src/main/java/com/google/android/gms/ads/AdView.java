/*
 * Places an ad inside an Android ViewGroup by forwarding each public call to the delegate held in
 * field a. Setters hand their values to the delegate. The first loadAd builds delegate.d_3 through
 * h.a, attaches whichever of delegate.c, h and i are non-null, and adds the view d_3 returns as a
 * child. Later loads, pause, resume and destroy go straight to d_3, and all but loadAd do nothing
 * before that first load. onMeasure and onLayout size this view to the child, or to the ad size
 * while there is no visible child.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.google.android.gms.b.c;
import com.google.android.gms.internal.aa;
import com.google.android.gms.internal.ak;
import com.google.android.gms.internal.cn;
import com.google.android.gms.internal.eg;
import com.google.android.gms.internal.g;
import com.google.android.gms.internal.h;
import com.google.android.gms.internal.j;
import com.google.android.gms.internal.l;
import com.google.android.gms.internal.p;
import com.google.android.gms.internal.y;

public final class AdView extends ViewGroup {
    /**
     * Receives every setter and getter call and holds d_3, which loadAd builds. The attribute
     * constructors pass attrs and false; the context-only constructor passes only this view.
     */
    private final aa a;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.a = new aa(this, attrs, false);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.a = new aa(this, attrs, false);
    }

    public AdView(Context context) {
        super(context);
        this.a = new aa(this);
    }

    /**
     * Does nothing until the first loadAd has built d_3. A RemoteException is handed to eg.b and
     * not rethrown, so callers never see it.
     */
    public final void destroy() {
        aa delegate = this.a;
        try {
            if (delegate.d_3 != null) {
                delegate.d_3.b();
            }
        } catch (RemoteException e) {
            eg.b("Failed to destroy AdView.", e);
        }
    }

    public final void loadAd(AdRequest adRequest) {
        aa delegate = this.a;
        y request = adRequest.a();
        try {
            // The ad manager is created lazily on the first load.
            if (delegate.d_3 == null) {
                // Throws before anything is built when delegate.e or the ad unit ID is null. This
                // IllegalStateException is not a RemoteException, so it escapes loadAd to the
                // caller.
                if ((delegate.e == null || delegate.f == null) && delegate.d_3 == null) {
                    throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
                }
                Context context = delegate.g.getContext();
                delegate.d_3 = h.a(context, new ak(context, delegate.e), delegate.f, delegate.a);
                // Values set before this first load were only kept on the delegate, because d_3
                // did not exist yet. Each one is wrapped and attached here, and any that is null
                // is skipped.
                if (delegate.c != null) {
                    delegate.d_3.a(new g(delegate.c));
                }
                if (delegate.h != null) {
                    delegate.d_3.a(new l(delegate.h));
                }
                if (delegate.i != null) {
                    delegate.d_3.a(new cn(delegate.i));
                }
                // A failure to fetch the frame is handled here so the load request below still
                // goes out. A null frame only means no child view is added.
                try {
                    c frame = delegate.d_3.a();
                    if (frame != null) {
                        delegate.g.addView((View) com.google.android.gms.b.f.a(frame));
                    }
                } catch (RemoteException e) {
                    eg.b("Failed to get an ad frame.", e);
                }
            }
            p manager = delegate.d_3;
            j mapper = delegate.b;
            // Only when d_3.a returns true are the request's i() and j() values passed on to
            // delegate.a. A false return leaves them untouched.
            if (manager.a(j.a(delegate.g.getContext(), request))) {
                delegate.a.a(request.i());
                delegate.a.b(request.j());
            }
        } catch (RemoteException e) {
            eg.b("Failed to load ad.", e);
        }
    }

    public final void pause() {
        aa delegate = this.a;
        try {
            if (delegate.d_3 != null) {
                delegate.d_3.d();
            }
        } catch (RemoteException e) {
            eg.b("Failed to call pause.", e);
        }
    }

    public final void resume() {
        aa delegate = this.a;
        try {
            if (delegate.d_3 != null) {
                delegate.d_3.e();
            }
        } catch (RemoteException e) {
            eg.b("Failed to call resume.", e);
        }
    }

    public final AdListener getAdListener() {
        return this.a.c;
    }

    public final AdSize getAdSize() {
        return this.a.a();
    }

    public final String getAdUnitId() {
        return this.a.f;
    }

    public final InAppPurchaseListener getInAppPurchaseListener() {
        return this.a.i;
    }

    /**
     * Centres the first child, splitting the spare space evenly. A 300-wide child in a 320-wide
     * view gets left 10 and right 310. In a 321-wide view integer division leaves the odd pixel on
     * the right, and a child wider than the view gets a negative left. A gone child is not laid
     * out.
     */
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != 8) {
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int childLeft = (r - l - width) / 2;
            int childTop = (b - t - height) / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }

    /**
     * Measures the child when it exists and is not GONE (visibility 8). Otherwise it uses the two
     * values the ad size yields for this context, or 0 by 0 when there is no ad size. The result
     * is raised to the suggested minimum, then fitted by resolveSize. For a 320 request, an
     * AT_MOST 300 spec gives 300, EXACTLY forces the spec size, and UNSPECIFIED keeps 320.
     */
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize;
        int childWidthMeasureSpec = widthMeasureSpec;
        int childHeightMeasureSpec = heightMeasureSpec;
        View view = getChildAt(0);
        AdSize adSize = getAdSize();
        if (view == null || view.getVisibility() == 8) {
            if (adSize != null) {
                Context context = getContext();
                widthSize = adSize.b(context);
                heightSize = adSize.a(context);
            } else {
                heightSize = 0;
                widthSize = 0;
            }
        } else {
            measureChild(view, childWidthMeasureSpec, childHeightMeasureSpec);
            widthSize = view.getMeasuredWidth();
            heightSize = view.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(Math.max(widthSize, getSuggestedMinimumWidth()), childWidthMeasureSpec), resolveSize(Math.max(heightSize, getSuggestedMinimumHeight()), childHeightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        this.a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        this.a.a(adSize);
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }

    /**
     * Always keeps the listener so a later first loadAd can attach it. If d_3 already exists it is
     * updated now, and a null listener is passed on as null rather than wrapped.
     */
    public final void setInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
        aa delegate = this.a;
        try {
            delegate.i = inAppPurchaseListener;
            if (delegate.d_3 != null) {
                delegate.d_3.a(inAppPurchaseListener != null ? new cn(inAppPurchaseListener) : null);
            }
        } catch (RemoteException e) {
            eg.b("Failed to set the InAppPurchaseListener.", e);
        }
    }
}
