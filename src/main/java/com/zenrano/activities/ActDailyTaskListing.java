package com.zenrano.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrano.ui.fragments.DailyTaskFragment;
import com.zenrano.imsapp.R;

public class ActDailyTaskListing extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentLayout = new FrameLayout(this);
        contentLayout.setId(R.id.containerToReplaceFragments);
        setContentView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.containerToReplaceFragments, new DailyTaskFragment()).commit();
        }
    }
}
