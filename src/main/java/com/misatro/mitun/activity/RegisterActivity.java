/*
 * Shows the registration screen: it sets an orange bar titled for registration and places a
 * OneFragment, tagged onefragment, into the framlayout container.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.misatro.mitun.R;
import com.misatro.mitun.fragment.OneFragment;

public class RegisterActivity extends BaseActivity {
    /**
     * 注册页面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        setBarTitle("注册");
        setBarColor(getResources().getColor(R.color.orange));
        // 引入Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        OneFragment oneFragment = new OneFragment();
        fragmentTransaction.replace(R.id.framlayout, oneFragment, "onefragment");
        // commit is asynchronous, so the fragment attaches after onCreate returns. Because replace
        // runs on every onCreate, a recreated activity gets a fresh OneFragment in place of any
        // restored one.
        fragmentTransaction.commit();
    }

}
