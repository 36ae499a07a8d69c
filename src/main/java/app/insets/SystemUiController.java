/*
 * Contract to show or hide the system UI, tint either bar, set an inset color and expose a view.
 */
package app.insets;

import android.view.ViewGroup;

/**
 * SystemUiController 用于修改系统栏.
 */
public interface SystemUiController {

    void setSystemUIVisible(boolean show);

    void setTintStatusBar(boolean tint);

    void setTintNavigationBar(boolean tint);

    void setInsetForeground(int color);

    ViewGroup getView();
}
