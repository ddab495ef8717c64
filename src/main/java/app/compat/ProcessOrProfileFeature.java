/*
 * Decides support for process- or profile-related WebView features, choosing the rule by
 * featureId. Id 0 needs the base check and the MULTI_PROCESS flag, and then asks the provider's
 * statics whether multi-process mode is enabled. Any other id needs the MULTI_PROFILE flag and the
 * base check.
 */
package app.compat;

import a6.r_2;

public final class ProcessOrProfileFeature extends ProcessFeatureBase
{
    public final int featureId;

    public ProcessOrProfileFeature(int featureId, String hexFlag, String name)
    {
        super(2, hexFlag, name);
        this.featureId = featureId;
    }

    @Override
    public final boolean isFeatureSupported()
    {
        int i = this.featureId;
        switch (i)
        {
            case 0:
                if (super.isFeatureSupported() && r_2.a("MULTI_PROCESS"))
                {
                    boolean webViewCompatFlag = a3.f_2.a;
                    // Reached only after the local checks pass, so a false answer from the
                    // registry here is raised as an unsupported call instead of returning false.
                    if (!FeatureRegistry.MULTI_PROCESS.isFeatureSupported())
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    return ProviderFactoryHolder.FACTORY.getStatics().isMultiProcessEnabled();
                }
                else
                {
                    return false;
                }
            default:
                if (r_2.a("MULTI_PROFILE") && super.isFeatureSupported())
                    return true;
                return false;
        }
    }
}
