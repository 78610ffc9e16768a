package com.netease.luobo.login;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public final class ViewAnimUtils {
    public static void resetViewProperties(final View v) {
        ViewCompat.c(v, 1.0f);

        ViewCompat.h(v, 1.0f);
        ViewCompat.g(v, 1.0f);
        ViewCompat.b(v, 0.0f);
        ViewCompat.a(v, 0.0f);
        ViewCompat.d(v, 0.0f);
        ViewCompat.f(v, 0.0f);
        ViewCompat.e(v, 0.0f);

        // Uses half the measured size with integer division: a height of 101 gives 50. An
        // unmeasured view gives 0.
        ViewCompat.j(v, v.getMeasuredHeight() / 2);
        ViewCompat.i(v, v.getMeasuredWidth() / 2);

        ViewCompat.s(v).a((Interpolator) null).b(0);
    }
}
