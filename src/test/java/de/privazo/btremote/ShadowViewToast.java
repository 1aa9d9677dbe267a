package de.privazo.btremote;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone's toast: as there for an app targeting an SDK before 30, makeText gives
 * a toast with a view, which Util.showAlert colours. Robolectric's own gives none.
 */
@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
