package fr.solrivo.smartguide.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.function.Function;

/**
 * Vérification et demande des permissions d'exécution pour un fragment. La demande passe par
 * un fragment enfant sans vue qui reçoit le résultat et appelle le callback.
 */
public class PermissionManager {

    private static final String REQUEST_TAG = "PermissionManager.request";

    private final Activity activity;
    private final Fragment fragment;

    public PermissionManager(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Demande les permissions manquantes ; le callback reçoit true quand toutes sont accordées
     * (immédiatement si elles l'étaient déjà).
     * @param code le code de la demande
     */
    public void requestPermissions(String[] permissions, int code, Function<Boolean, Void> callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            // &= evaluates every permission without stopping at the first refused one.
            allGranted &= checkPermission(permission);
        }
        if (allGranted) {
            // Already granted: the callback runs synchronously, before this method returns.
            callback.apply(true);
            return;
        }
        RequestFragment requestFragment = new RequestFragment();
        // Passed as fields, not arguments, so they are lost if the system recreates the fragment;
        // onCreate handles that case.
        requestFragment.permissions = permissions;
        requestFragment.code = code;
        requestFragment.callback = callback;
        // commitAllowingStateLoss lets a request start even after the state is saved. The fragment
        // has no view and is found by REQUEST_TAG.
        fragment.getChildFragmentManager().beginTransaction().add(requestFragment, REQUEST_TAG).commitAllowingStateLoss();
    }

    /**
     * Fragment sans vue : demande les permissions à sa création, transmet le résultat puis se retire.
     */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        int code;
        Function<Boolean, Void> callback;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Null permissions here means the instance was recreated without its fields.
            if (permissions == null) {
                // recréé par le système pendant la demande : le callback est perdu
                remove();
            } else {
                requestPermissions(permissions, code);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // An empty result, as when the request is interrupted, counts as refused.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (callback != null) {
                callback.apply(allGranted);
            }
            // The fragment removes itself once the result is passed on, whatever the outcome.
            remove();
        }

        private void remove() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
