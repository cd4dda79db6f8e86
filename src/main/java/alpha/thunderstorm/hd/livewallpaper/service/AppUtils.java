package alpha.thunderstorm.hd.livewallpaper.service;

import alpha.thunderstorm.hd.livewallpaper.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.wallpaper.scene.Sprite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Shared helpers. The scale helpers take a value tuned for a 160 dpi screen and give it for this
 * screen's density d: lengths, sizes and speeds grow with d, counts per px² shrink with d².
 */
public class AppUtils {

    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float dpToPx(float dp, Resources r) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int dpToPx(int dp, Context c) {
        return Math.round(dpToPx(dp, c.getResources()));
    }

    public static float convertPixelsToDp(float px, Context c) {
        return px / c.getResources().getDisplayMetrics().density;
    }

    public static float scaleSpeed(float speed, Resources r) {
        return speed * r.getDisplayMetrics().density;
    }

    public static float scaleLength(float length, Resources r) {
        return length * r.getDisplayMetrics().density;
    }

    public static int scaleSize(int size, Resources r) {
        return Math.round(size * r.getDisplayMetrics().density);
    }

    public static int scalePixels(int pixels, Resources r) {
        return Math.round(pixels * r.getDisplayMetrics().density);
    }

    public static float scaleDensity(float countPerPx2, Resources r) {
        float density = r.getDisplayMetrics().density;
        return countPerPx2 / (density * density);
    }

    /**
     * Every descendant of group that is a type, in layout order.
     */
    public static <T> List<T> findChildrenOfType(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof ViewGroup)
                found.addAll(findChildrenOfType((ViewGroup) child, type));
        }
        return found;
    }

    private static HashMap<Integer, CharSequence> backgroundUrls,
            secondBackgroundUrls;
    private static final Object backgroundLock = new Object(), secondBackgroundLock = new Object();

    public static HashMap<Integer, CharSequence> getFallbackBackgroundUrls(Context context) {

        // Both resource arrays are read before locking. The map is built once, pairing ids and
        // urls by index. Every id must parse as an integer, and the urls array must be at least as
        // long as ids.
        if (secondBackgroundUrls == null) {
            CharSequence[] urls = context.getResources().getTextArray(R.array.background_second_urls),
                    ids = context.getResources().getTextArray(R.array.scenery_ids);

            synchronized (secondBackgroundLock) {
                if (secondBackgroundUrls == null) {
                    secondBackgroundUrls = new HashMap<>();

                    for (int idx = 0; idx < ids.length; idx++) {
                        secondBackgroundUrls.put(Integer.valueOf(ids[idx].toString()), urls[idx]);
                    }
                }
            }
        }

        return secondBackgroundUrls;
    }

    public static HashMap<Integer, CharSequence> getBackgroundUrls(Context context) {

        if (backgroundUrls == null) {
            CharSequence[] urls = context.getResources().getTextArray(R.array.background_urls),
                    ids = context.getResources().getTextArray(R.array.scenery_ids);

            synchronized (backgroundLock) {
                if (backgroundUrls == null) {
                    backgroundUrls = new HashMap<>();

                    for (int idx = 0; idx < ids.length; idx++) {
                        backgroundUrls.put(Integer.valueOf(ids[idx].toString()), urls[idx]);
                    }
                }
            }
        }

        return backgroundUrls;
    }

    /**
     * Ascending depth: the moon (1.5) draws first and the mute button (99) last.
     */
    public class DepthComparator implements Comparator<Sprite> {
        @Override
        public int compare(Sprite a, Sprite b) {
            return Float.compare(a.depth, b.depth);
        }
    }
}
