package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * The start: Robolectric, the host here, opens the loader from its launcher intent with the
 * shipped assets, the Core installed and the download host and the catalog running, lets the flow
 * run on its own, prints each screen's status and tip as they change, then what the catalog
 * answered and the Bridge intent that the loader sends.
 * Run: mvn -q test -Dtest=LoaderStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderStart {
    private String shown = "";

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CoreHost.signLoader(app);
        CoreHost.installCore(app);
        DownloadHost.start();
        CatalogHost.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> entry = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, launcher).create();
        MobsikLoaderActivity loader = (MobsikLoaderActivity) controller.get();
        TextView status = loader.screen.statusView;
        TextView tip = loader.screen.tipView;
        print(status, tip);
        // Every step sets the status before the tip, so a changed tip shows the pair.
        tip.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { print(status, tip); }
        });
        controller.start().resume().visible();
        CoreHost.runUntil(loader, () -> !CoreHost.started.isEmpty(), null);
        DownloadHost.stop();
        CatalogHost.stop();
        for (String answer : CatalogHost.answered) System.out.println("\nCatalog: " + answer);
        for (Intent sent : CoreHost.started) {
            System.out.println("\nSent: " + sent.getComponent().flattenToShortString() + "\n  data: " + sent.getData());
            ClipData clip = sent.getClipData();
            for (int index = 0; clip != null && index < clip.getItemCount(); index++) {
                System.out.println("  clip: " + clip.getItemAt(index).getUri());
            }
            for (String key : sent.getExtras().keySet()) {
                System.out.println("  " + key + " = " + sent.getExtras().get(key));
            }
        }
    }

    private void print(TextView status, TextView tip) {
        String now = status.getText() + " | " + tip.getText();
        if (!now.equals(shown)) System.out.println(now);
        shown = now;
    }
}
