// Stands in for the host's per-app language (Android 13+): the system gives the app's resources the locales
// the app sets through LocaleManager (the system's own when the list is empty); Robolectric's LocaleManager
// only stores them. Installed through src/test/resources/robolectric.properties `shadows=`. As on the host,
// activities that are open keep their texts until they are recreated.
package stubhost;

import android.app.LocaleManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocaleManager;

@Implements(value = LocaleManager.class, minSdk = 33)
public class AppLocales extends ShadowLocaleManager {
    @Implementation
    @Override
    protected void setApplicationLocales(String packageName, LocaleList locales) {
        super.setApplicationLocales(packageName, locales);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Configuration c = new Configuration(res.getConfiguration());
        c.setLocales(locales.isEmpty() ? Resources.getSystem().getConfiguration().getLocales() : locales);
        res.updateConfiguration(c, res.getDisplayMetrics());
    }
}
