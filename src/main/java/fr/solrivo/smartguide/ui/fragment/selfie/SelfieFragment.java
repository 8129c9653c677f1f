package fr.solrivo.smartguide.ui.fragment.selfie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.Image;

/**
 * Selfie : le bouton prend une photo par l'appareil photo du système (ACTION_IMAGE_CAPTURE), la
 * photo reçue est recadrée au cadre, affichée et enregistrée ; un message le dit une fois fait.
 */
public class SelfieFragment extends BaseFragment {

    /**
     * The request code for the camera activity.
     */
    private static final int CAMERA_REQUEST_CODE = 1;

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_selfie, container, false);
        initContentViews();
        return view;
    }

    @Override
    protected void initContentViews() {
        view.findViewById(R.id.selfie_button).setOnClickListener(v ->
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the frame as it was and saves nothing.
        if (resultCode != Activity.RESULT_OK)
            return;
        ImageView frame = view.findViewById(R.id.selfie_image);
        // With no output location given, the camera returns a small bitmap in the "data" extra. It
        // is cropped to the frame's current pixel size, so the frame must already be laid out.
        Bitmap picture = Image.scaleCropToFit((Bitmap) data.getExtras().get("data"), frame.getWidth(), frame.getHeight());
        frame.setImageBitmap(picture);
        // le rappel arrive sur le fil d'enregistrement : le message passe par le fil principal
        Context context = requireContext().getApplicationContext();
        Image.saveBitmapToDisk(picture, () -> new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, R.string.SELFIE_SAVED, Toast.LENGTH_SHORT).show()));
    }

    @Override
    protected void initDesign(String viewControllerTitle) {
    }
}
