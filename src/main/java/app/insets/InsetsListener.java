package app.insets;

import androidx.core.view.d0_2;

public interface InsetsListener {

    void onApplyInsets(d0_2 insets);
}
