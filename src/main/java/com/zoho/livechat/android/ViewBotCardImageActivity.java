/*
 * Uses the activity_view_image layout, the same one ViewChatImagesActivity fills, and puts the
 * IMAGEDNAME extra in its title. Glide loads the IMAGEURI address into the image view, tied to
 * this activity's lifecycle.
 */
package com.zoho.livechat.android;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import sdk.R;

/**
 * Full-screen view of a bot card's image: the picture at "IMAGEURI", titled with "IMAGEDNAME".
 */
public class ViewBotCardImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        ((TextView) findViewById(R.id.view_image_title)).setText(getIntent().getStringExtra("IMAGEDNAME"));
        String uri = getIntent().getStringExtra("IMAGEURI");
        // With a null or empty address nothing is loaded, and the image view stays as the layout
        // leaves it.
        if (uri != null && uri.length() > 0) {
            Glide.with(this).load(uri).into((ImageView) findViewById(R.id.view_image));
        }
    }
}
