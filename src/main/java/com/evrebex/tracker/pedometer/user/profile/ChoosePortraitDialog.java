package com.evrebex.tracker.pedometer.user.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;

/**
 * Lets the user take the avatar with the camera or pick it from the gallery. Both are started
 * through the activity, so UserEditFragment gets the raw request codes 121 and 122.
 */
public class ChoosePortraitDialog extends DialogFragment implements View.OnClickListener {

    private static final int REQUEST_CAMERA = 121;
    private static final int REQUEST_GALLERY = 122;

    public static ChoosePortraitDialog getInstance() {
        return new ChoosePortraitDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_portrait, container, false);
        view.findViewById(R.id.button_take_photo).setOnClickListener(this);
        view.findViewById(R.id.button_choose_photo).setOnClickListener(this);
        view.findViewById(R.id.button_cancel_portrait).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_take_photo:
                // The camera writes into the avatar temp file, which the fragment reads back.
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getAvatarTempFile()));
                getActivity().startActivityForResult(camera, REQUEST_CAMERA);
                break;
            case R.id.button_choose_photo:
                // The gallery crops and returns the bitmap in the "data" extra.
                Intent gallery = new Intent(Intent.ACTION_PICK);
                gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                gallery.putExtra("crop", "true");
                gallery.putExtra("aspectX", 1);
                gallery.putExtra("aspectY", 1);
                gallery.putExtra("outputX", 128);
                gallery.putExtra("outputY", 128);
                gallery.putExtra("return-data", true);
                getActivity().startActivityForResult(gallery, REQUEST_GALLERY);
                break;
        }
        dismiss();
    }
}
