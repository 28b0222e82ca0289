/*
 * Shows the app's about screen: a toolbar with an up arrow, the app name with the installed
 * version name, and a logo that opens a link. The link text comes from a string resource and goes
 * to whatever app can view it.
 */
package com.lanvadex.bubblepop;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.ayuda_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The installed version name comes from the package manager. If the lookup fails, the
        // stack trace is logged and the name view keeps its layout text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String nombreYver = getString(R.string.app_name) + " " + packageInfo.versionName.toString();
            TextView textView = findViewById(R.id.textViewNombreApp);
            textView.setText(nombreYver);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView mImageView = findViewById(R.id.imageViewLogo);
        mImageView.setOnClickListener(
                new ImageView.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        try {
                            // The text in R.string.pickapps_url is parsed on every tap, so
                            // changing that resource changes the target.
                            Uri pickappsUri = Uri.parse(getString(R.string.pickapps_url));
                            Intent intent = new Intent(Intent.ACTION_VIEW, pickappsUri);
                            // Without this check, startActivity would throw if no installed app
                            // can view the URI. With it, the tap is silently ignored.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } catch(Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.exceptionNoAplicationURL), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
}
