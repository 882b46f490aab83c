/*
 * Hosts the likers list screen. start passes the LikeInfo as a Parcelable extra. onCreate sets up
 * a toolbar with an up arrow and the likes title, then adds a LikeUsersFeedFragment built from
 * that extra.
 */
package ru.ok.streamer.ui.feeds.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.streamer.ui.main.AppBarActivity;

public class LikeUsersActivity extends AppBarActivity {
    public static void start(Context context, LikeInfo likeInfo) {
        final Intent intent = new Intent(context,LikeUsersActivity.class);
        intent.putExtra("like_summary",likeInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_simple);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tapping the navigation icon finishes this activity instead of navigating to a parent
        // screen.
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle(R.string.likes_title);
        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            loadLikesFragment();
        }
    }
    private void onNavigateUp(View view){
        finish();
    }

    private LikeInfo getLikeSummary(){
        // Reads back the "like_summary" extra that start stores.
        return getIntent().getParcelableExtra("like_summary");
    }

    private void loadLikesFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content, LikeUsersFeedFragment.newInstance(getLikeSummary()));
        transaction.commit();
    }
}
