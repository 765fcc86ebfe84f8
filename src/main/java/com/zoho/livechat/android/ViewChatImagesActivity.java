package com.zoho.livechat.android;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.articles.FileStorage;
import sdk.R;

/**
 * Full-screen view of an image sent in a chat. The image is the stored file named by "IMAGEFNAME"
 * and "IMAGEID" (the message id its download or send is stored under); "IMAGEDNAME" (the sender)
 * is shown as the title.
 */
public class ViewChatImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        ((TextView) findViewById(R.id.view_image_title)).setText(getIntent().getStringExtra("IMAGEDNAME"));
        String fileName = getIntent().getStringExtra("IMAGEFNAME");
        String messageId = getIntent().getStringExtra("IMAGEID");
        if (fileName != null) {
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(fileName, messageId));
            if (file.exists()) {
                ((ImageView) findViewById(R.id.view_image)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }
    }
}
