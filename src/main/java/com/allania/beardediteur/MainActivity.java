/*
 * Entry screen. One button asks the system for an image and, once one comes back, opens
 * BeardActivity with its uri as the intent data. The other starts CameraActivity directly.
 */
package com.allania.beardediteur;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.allania.beardediteur.glcam.CameraActivity;

/**
 * The start: one button picks a photo for the editor, the other opens the live camera.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that ties the picker's answer to onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    /**
     * Shared by the editor and the camera; made with the class, so it exists before either starts.
     */
    public static FaceProcessor mFaceProcessor = new FaceProcessor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_photo:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PHOTO);
                break;
            case R.id.btn_camera:
                startActivity(new Intent(this, CameraActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a uri, does nothing and leaves this screen shown.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent edit = new Intent(this, BeardActivity.class);
            edit.setData(data.getData());
            startActivity(edit);
        }
    }
}
