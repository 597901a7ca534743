// Part of the Robolectric host (see StartApp): makes the sandbox behave as a device where it
// differs. A device starts the manifest's content providers with the app (Robolectric only on
// first use; Picasso needs its provider). Retrofit picks its platform from the VM's name once: on a
// device ("Dalvik") it delivers callbacks on the main thread, as the app's screens expect; the
// real name is put back at once, so that nothing else takes the JVM for a device.
package stubhost;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;

public final class Host {

    private Host() {
    }

    public static void prepare() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ProviderInfo[] providers = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
