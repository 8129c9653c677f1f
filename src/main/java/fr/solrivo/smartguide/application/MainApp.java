package fr.solrivo.smartguide.application;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.SharedPref;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Application : lit la description de l'application et ouvre la session 0 sur le contenu embarqué
 * dans la langue courante. Chaque session charge sa structure et son contenu (fichiers JSON).
 */
public class MainApp extends Application {

    /**
     * Sessions are looked up by their idx, not by their position. The list is cleared on each
     * onCreate, so a new process starts with session 0 only.
     */
    public static List<AppSession> appSessionList = new ArrayList<>();

    // Numbers of the descriptions come back as Integer, or Double when they have a fraction.
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(MainApp::readNumber).create();

    @Override
    public void onCreate() {
        super.onCreate();
        // SharedPref must be ready before getLanguage reads the saved locale below.
        SharedPref.init(this);
        appSessionList.clear();

        // The description is always read from the packaged assets (storageType 1), even when
        // sessions later come from a downloaded package.
        SMAAssetManager assetManager = new SMAAssetManager(this, "", 1);
        AppDescription description = read(assetManager, "app_description.json", AppDescription.class);
        // Only a file that was actually read replaces the current description instance.
        if (description != null)
            AppDescription.setInstance(description);

        // getLanguage falls back on the description, so it must run after the instance is set
        // above.
        String language = getLanguage();
        appSessionList.add(getNewSession(0, "", 1, this, "app_structure_" + language + ".json", "app_content_" + language + ".json"));
    }

    /**
     * La langue choisie (app_locale_shared_pref), à défaut celle de la description ou sa première.
     */
    public static String getLanguage() {
        // An empty string means no language was saved; the saved choice wins over the description.
        String language = SharedPref.read(Constants.Identifiers.SHARED_PREFERENCE_APP_LOCALE, "");
        if (language.isEmpty() && AppDescription.getInstance().getLanguage() != null)
            language = AppDescription.getInstance().getLanguage();
        if (language.isEmpty() && AppDescription.getInstance().getLanguageList() != null)
            language = AppDescription.getInstance().getLanguageList().get(0);
        return language;
    }

    /**
     * La session d'index idx (et non de position), null si elle n'existe pas.
     */
    public static AppSession getSession(int idx) {
        for (AppSession session : appSessionList) {
            if (session.idx == idx)
                return session;
        }
        return null;
    }

    /**
     * Charge la structure et le contenu donnés (dans les assets quand storageType vaut 1, dans le
     * paquet directoryName du stockage de l'application quand il vaut 2) puis crée la session.
     */
    public static AppSession getNewSession(int idx, String directoryName, int storageType, Context context,
                                           String structureFile, String contentFile) {
        SMAAssetManager assetManager = new SMAAssetManager(context, directoryName, storageType);
        AppStructure structure = read(assetManager, structureFile, AppStructure.class);
        // Both files are read before either instance is replaced.
        AppContent content = read(assetManager, contentFile, AppContent.class);
        if (structure != null)
            AppStructure.setInstance(structure);
        if (content != null)
            AppContent.setInstance(content);
        SharedPref.init(context);
        // Runs on the structure just installed, or on the previous instance if the structure file
        // could not be read.
        AppStructure.getInstance().initActiveTags();
        // The caller adds the returned session to appSessionList; this method does not.
        return new AppSession(idx, context, null, assetManager);
    }

    private static <T> T read(SMAAssetManager assetManager, String file, Class<T> type) {
        String json = assetManager.getString(file);
        // A null string gives null rather than an exception, so callers keep the previous
        // instance.
        return json == null ? null : GSON.fromJson(json, type);
    }

    /**
     * Gson calls this for numbers read into Object fields. For example, "3" gives Integer 3, while
     * "1.5" or "2e3" give Double. An integer beyond the int range, such as "3000000000", makes
     * parseInt throw NumberFormatException.
     */
    private static Number readNumber(JsonReader in) throws IOException {
        String value = in.nextString();
        if (value.contains(".") || value.contains("e") || value.contains("E"))
            return Double.parseDouble(value);
        return Integer.parseInt(value);
    }
}
