package fr.solrivo.smartguide.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.ArrayList;

/**
 * Resolves the session and assetManager in onCreate, before onCreateView, so subclasses can use
 * assetManager while building their views.
 */
public abstract class BaseFragment extends Fragment {

    protected AppSession appSession;
    protected int appSessionIdx;
    private final String TAG = "BaseFragment";

    protected boolean newActivityLaunched;
    protected SMAAssetManager assetManager;

    public BaseFragment(){
        appSessionIdx = 0;
        newActivityLaunched = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSession();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (newActivityLaunched) {
            newActivityLaunched = false;
        }
    }

    /**
     * méthode utilitaire pour obtenir les strings définis dans les diff xml
     */
    protected String resourceString(@StringRes int resId){
        String result = null;
        // Returns null when resId is not a string resource. An id that does not exist throws
        // NotFoundException.
        if (getResources().getResourceTypeName(resId).equals("string"))
            result = getResources().getString(resId);
        return result;
    }

    protected abstract void initContentViews();

    protected abstract void initDesign(String viewControllerTitle);

    public void initSession() {
        // get bundle keys
        Bundle bundle = this.getArguments();

        // get app session idx from bundle
        if (bundle != null && bundle.getSerializable("extra_app_session_idx") != null) {
            // A session index in the arguments wins. Otherwise the MainActivity index is used, and
            // in other hosts it stays 0.
            this.appSessionIdx = (Integer) bundle.getSerializable("extra_app_session_idx");
        } else {
            if (this.getActivity() instanceof MainActivity) { // if MainActivity get app session idx of this activity
                this.appSessionIdx = ((MainActivity) this.getActivity()).getSessionIdx();
            }
        }

        this.appSession = MainApp.getSession(this.appSessionIdx);
        assetManager = appSession.assetManager;
        this.initFavorites();
    }



    /**
     * Lance une activité en utilisant la session de l'activité en cours.
     * @param pClass la classe à lancer
     * @param bundle le bundle contenant les éventuelles informations à passer à l'activité
     */
    public void startActivitySmartGuide(@Nullable Class pClass, Bundle bundle){
        this.startActivitySmartGuide(pClass, bundle, appSessionIdx);
    }

    /**
     * Lance une activité en utilisant une session donnée.
     * @param pClass la classe à lancer
     * @param bundle le bundle contenant les éventuelles informations à passer à l'activité
     * @param appSessionIdx l'idx de la session utilisant par l'activité
     */
    protected void startActivitySmartGuide(@Nullable Class pClass, Bundle bundle, int appSessionIdx){

        // Ignores repeat launches, e.g. a double tap, until onResume clears the flag when this
        // fragment comes back.
        if (!newActivityLaunched) {

            newActivityLaunched = true;

            Intent intent = new Intent(this.getActivity(), pClass);
            // Writes the session index into the caller's own bundle, so bundle must be non-null.
            bundle.putInt("extra_app_session_idx", appSessionIdx);

            // Add the bundle to the intent.
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Lance une activité sans historique avec la session en cours.
     * @param pClass        la classe de la nouvelle activité.
     * @param bundle        les data du bundle.
     */
    public void startActivitySmartGuideNoHistory(@Nullable Class pClass, Bundle bundle){

        Intent intent = new Intent(this.getActivity(), pClass);
        bundle.putInt("extra_app_session_idx", this.appSessionIdx);

        // Add the bundle to the intent.
        intent.putExtras(bundle);
        // NO_HISTORY removes the launched activity from the back stack once it is left. This path
        // is not limited by newActivityLaunched.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * lance une activité à partir d'un string d'un nom de class et d'un bundle
     */
    protected void startActivitySmartGuide(String aClassName, Bundle bundle, int appSessionIdx){
        try {
            Class<?> aClass = Class.forName(aClassName);


            this.startActivitySmartGuide(aClass, bundle, appSessionIdx);
        } catch (ClassNotFoundException e) {
            // An unknown class name is only logged; nothing launches and the launch guard stays
            // clear.
            e.printStackTrace();
        }
    }

    /**
     * Initialise les favoris.
     */
    public void initFavorites() {
        String mFavorites = Favorites.getFavorites(this.getActivity().getApplicationContext());

        // Stored entries are separated by "/", each with the POI idx after a colon, e.g.
        // "a:12/b:7" yields 12 and 7.
        String[] mFavoritesIdxs = mFavorites.split("/");

        // Insère le pseudo-tour des favoris, même vide (Favorites y ajoute les suivants), s'il n'existe pas déjà.
        for (Tour t : AppContent.getInstance().getTours()) {
            // The favourites pseudo-tour is built once; once idx -1 exists, the stored list is not
            // read again here.
            if (t.idx == -1)
                return;
        }

        Tour favTour = new Tour();
        favTour.pois_idx = new ArrayList<>();
        favTour.idx = -1;
        favTour.title = "Favorites";
        favTour.summary = "Favorite POIs";
        for (String fav : mFavoritesIdxs) {
            // Vérifier que le résultat du split n'est pas une string vide.
            if (!fav.isEmpty()) {
                String[] favIdx = fav.split(":");
                // Vérifier que le fav n'est pas nul.
                POI cFav = AppContent.getInstance().getPOI(Integer.parseInt(favIdx[1]));
                if (cFav != null)
                    favTour.pois_idx.add(cFav.idx);
            }
        }
        // Appends directly to the shared tour list that getTours returns.
        AppContent.getInstance().getTours().add(favTour);
    }
}
