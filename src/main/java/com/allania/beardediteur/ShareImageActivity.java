/*
 * Screen shown after saving: onCreate reads the path and shows the decoded file, and the share
 * button wraps the same path in a file uri for a send chooser.
 */
package com.allania.beardediteur;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the saved picture, whose file path comes in the "uri" extra, and shares it.
 */
public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener {
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The extra holds a file path, not a uri; a file that cannot be decoded gives null and
        // leaves the image empty.
        path = getIntent().getStringExtra("uri");
        ((ImageView) findViewById(R.id.share_img)).setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_share:
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/jpeg");
                // Uri.fromFile turns the path into a file-scheme uri for the receiving app.
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                startActivity(Intent.createChooser(send, getString(R.string.share)));
                break;
        }
    }
}
