/*
 * Base for the app's activities. onCreate looks up the session by the index in the launch intent,
 * keeps its asset manager and reapplies any saved language. startActivitySmartGuide passes the
 * index on, so the next activity finds the same session. A language is saved by updateLanguage and
 * applied by applyLanguage to both this activity's resources and the application's resources.
 */
package fr.solrivo.smartguide.ui.activity.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.Constants;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.utils.ActionFinder;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.Locale;

/**
 * Activité de base : récupère la session passée dans l'intent (extra_app_session_idx, 0 par
 * défaut) et lance les autres activités par leur nom.
 */
public class BaseActivity extends AppCompatActivity {

    protected int appSessionIdx;
    protected AppSession appSession;
    protected SMAAssetManager assetManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSessionIdx = getIntent().getIntExtra("extra_app_session_idx", 0);
        // getSession matches session.idx, not the list position, and returns null for an unknown
        // index. The session must already be in MainApp.appSessionList when the activity starts,
        // as TwoStepsPackageActivity ensures before launching.
        appSession = MainApp.getSession(appSessionIdx);
        assetManager = appSession.assetManager;
        String language = SharedPref.read(Constants.Identifiers.SHARED_PREFERENCE_APP_LOCALE, "");
        if (!language.isEmpty())
            applyLanguage(language);
    }

    /**
     * Lance l'activité nommée (nom court ou complet, résolu par ActionFinder) sur la session donnée.
     */
    public void startActivitySmartGuide(@Nullable String action, Bundle bundle, int sessionIdx) {
        // A null or unresolved action returns silently and starts nothing.
        String className = action == null ? null : ActionFinder.getInstance().getAction(action);
        if (className == null)
            return;
        try {
            Intent intent = new Intent(this, Class.forName(className));
            // The caller's bundle is changed in place, and any session index already in it is
            // overwritten.
            bundle.putInt("extra_app_session_idx", sessionIdx);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Idem, puis termine cette activité quand finishCurrent est vrai.
     */
    public void startActivitySmartGuide(String action, Bundle bundle, int sessionIdx, boolean finishCurrent) {
        startActivitySmartGuide(action, bundle, sessionIdx);
        // finish runs even when the launch above returned early without starting anything.
        if (finishCurrent)
            finish();
    }

    /**
     * Applique la langue à l'interface et la mémorise pour les lancements suivants.
     */
    public void updateLanguage(String language) {
        SharedPref.write(Constants.Identifiers.SHARED_PREFERENCE_APP_LOCALE, language);
        applyLanguage(language);
    }

    private void applyLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        // Updating the application context too makes strings loaded through it, outside this
        // activity, use the same locale.
        getApplicationContext().getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }
}
