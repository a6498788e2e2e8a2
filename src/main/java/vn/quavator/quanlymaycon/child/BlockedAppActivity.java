/*
 * Shows the full-screen block notice for one app, built in code from the 'pkg', 'name' and
 * 'newApp' extras that AppBlockService passes. newApp switches the title and message string
 * resources. When LockEngine reports an approved unlock request, the request button is relabelled,
 * disabled and dimmed, and both buttons hand their clicks to listener objects. Back sends the user
 * to the home screen instead of the app underneath.
 */
package vn.quavator.quanlymaycon.child;

import app.monitor.ActionClickListener;
import app.monitor.LockEngine;
import app.monitor.MultiClickListener;
import app.monitor.ViewFactory;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class BlockedAppActivity extends AppCompatActivity {
    public boolean newApp;
    public String pkg = "";
    public String appName = "";

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // Orientation is left unspecified on a TV and forced to portrait elsewhere.
        setRequestedOrientation(ViewFactory.isTv(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Missing extras fall back: pkg to an empty string, and name to pkg.
        this.pkg = getIntent().getStringExtra("pkg");
        if (this.pkg == null) {
            this.pkg = "";
        }
        this.appName = getIntent().getStringExtra("name");
        if (this.appName == null) {
            this.appName = this.pkg;
        }
        this.newApp = getIntent().getBooleanExtra("newApp", false);
        // The vertical layout is wrapped in a ScrollView so its content can scroll when it exceeds
        // the screen.
        ViewGroup root = ViewFactory.createVerticalLayout(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);
        TextView title = new TextView(this);
        title.setText("⛔ " + getString(this.newApp ? 2131623968 : 2131623972));
        title.setTextSize(ViewFactory.scaledTextSize(this, 24.0f));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(title.getResources().getColor(2131034146));
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView msg = new TextView(this);
        msg.setText(this.newApp ? getString(2131623969, this.appName) : getString(2131623971, this.appName));
        msg.setTextSize(ViewFactory.scaledTextSize(this, 16.0f));
        msg.setTextColor(msg.getResources().getColor(2131034226));
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewFactory.dpToPx(this, 12);
        lp.bottomMargin = ViewFactory.dpToPx(this, 16);
        msg.setLayoutParams(lp);
        root.addView(msg);
        String requestLabel = getString(2131623970);
        Button requestBtn = ViewFactory.createButton(this, requestLabel, true);
        // An approved request leaves the button at half opacity and disabled, with a different
        // label.
        if (LockEngine.isUnlockRequestApproved()) {
            requestBtn.setText(getString(2131624115));
            requestBtn.setEnabled(false);
            requestBtn.setAlpha(0.5f);
        }
        requestBtn.setOnClickListener(new MultiClickListener(0, this, requestBtn));
        root.addView(requestBtn);
        String homeLabel = getString(2131623967);
        Button goHomeBtn = ViewFactory.createButton(this, homeLabel, false);
        goHomeBtn.setOnClickListener(new ActionClickListener(this, 0));
        root.addView(goHomeBtn);
        // Runs last, after both buttons have been added to root.
        ViewFactory.setupTvFocus(root);
    }

    @Override
    public final void onBackPressed() {
        // Back launches the HOME intent in a new task and then finishes, so the blocked app is not
        // resumed.
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
    }
}
