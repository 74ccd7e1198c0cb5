package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // The toolbar becomes the action bar only if the layout has one; otherwise
        // getSupportActionBar below returns whatever the theme provides, possibly null.
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        // Configure the action bar and its title
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // The app name is substituted into the title format string, so one resource serves any
            // app name.
            ab.setTitle(this.getString(R.string.about_dialog_title, this.getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) this.findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version name comes from AppUtils and is passed through Html.fromHtml, so markup
            // inside the format string is rendered rather than shown literally.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) this.findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is wrapped in bold tags before formatting, and the result is
            // parsed as HTML on the next line so the name appears bold.
            String appDeveloperText = getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>");
            appDeveloper.setText(Html.fromHtml(appDeveloperText));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) this.findViewById(R.id.build_version);
        if (buildVersion != null) {
            // This text is set as plain text, without HTML parsing, unlike the version and
            // developer lines.
            String buildVersionText = getString(R.string.about_dialog_build_version, "5.0.5/404");
            buildVersion.setText(buildVersionText);
        }

        TextView copyRight = (TextView) this.findViewById(R.id.copyright);
        if (copyRight != null) {
            copyRight.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        View analyticsNotice = this.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = this.findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = this.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = this.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = this.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) this.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; finishing returns to the previous
        // screen, and the item is still passed to super for its return value.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
