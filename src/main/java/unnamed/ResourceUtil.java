/*
 * Finds resource ids by name and type in the app's own package through Resources.getIdentifier,
 * which returns 0 when nothing matches; the three typed helpers fix the type.
 */
package unnamed;

import android.content.Context;

public class ResourceUtil {
    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
