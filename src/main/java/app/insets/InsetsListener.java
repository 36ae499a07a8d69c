/*
 * Callback interface that receives window insets for an implementer to apply.
 */
package app.insets;

import androidx.core.view.WindowInsetsCompat;

public interface InsetsListener {

    void onApplyInsets(WindowInsetsCompat insets);
}
