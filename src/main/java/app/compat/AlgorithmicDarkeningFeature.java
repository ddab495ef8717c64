/*
 * Decides whether algorithmic darkening can be used. Platform support needs API 33 or newer.
 * Feature support first needs the base class check to pass. It then accepts API 29 and up
 * outright. Below that it reads the current WebView package and accepts only when the version name
 * begins with a major number of at least 105.
 */
package app.compat;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends FeatureBase
{
    /**
     * \A anchors the match at the start of the input, so only leading digits count; a version name
     * "105.0.5195.79" yields "105".
     */
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature()
    {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isPlatformSupported()
    {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isFeatureSupported()
    {
        boolean flag = super.isFeatureSupported();
        if (!flag)
            return false;

        int i = Build.VERSION.SDK_INT;
        if (i >= 29)
            return true;

        boolean webViewCompatFlag = a3.f_2.a;
        PackageInfo info;
        if (i >= 26)
        {
            info = WebView.getCurrentWebViewPackage();
        }
        else
        {
            info = null;
            try
            {
                info = a3.f_2.c();
            }
            catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
            {
                // package lookup failed; treated as no WebView package
            }
        }
        // A failed lookup and a device with no current WebView package both end here as
        // unsupported.
        if (info == null)
            return false;

        Matcher matcher = versionPattern.matcher(info.versionName);
        if (!matcher.find())
            return false;

        // the leading number of the version name is the WebView major version
        String webViewMajorVersionString = info.versionName;
        int webViewMajorVersion = Integer.parseInt(webViewMajorVersionString.substring(matcher.start(), matcher.end()));
        // For example a leading "104" gives false and "105" gives true.
        return (webViewMajorVersion >= 105);
    }
}
