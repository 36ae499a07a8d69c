/*
 * Static entry points that return Glide's request manager for an activity, context, view or
 * FragmentActivity, downcast to AppRequestManager. Each cast succeeds only when Glide is set up to
 * create AppRequestManager instances and otherwise throws ClassCastException.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideProvider {
    public static AppRequestManager withActivity(Activity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager withContext(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager withView(View view) {
        return (AppRequestManager) Glide.with(view);
    }

    /**
     * The parameter is a FragmentActivity, so this resolves to Glide's FragmentActivity overload
     * and the manager follows that activity's lifecycle.
     */
    public static AppRequestManager withFragment(FragmentActivity fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }
}
