/*
 * Shows a list of comments passed in through the intent, using CommentAdapter inside a ListView.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.misatro.mitun.R;
import com.misatro.mitun.adapter.CommentAdapter;
import com.misatro.mitun.entity.Comment;

import java.util.List;

public class CommentListActivity extends BaseActivity {

    private ListView list;
    private CommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setBarTitle("更多评论");
        setBarColor(getResources().getColor(R.color.orange));
        list = (ListView) findViewById(R.id.list);
        init();
    }

    public void init(){
        // Reads the "comments" extra as a serialized List of Comment and hands it straight to the
        // adapter.
        List<Comment> comments = (List<Comment>) getIntent().getSerializableExtra("comments");
        adapter = new CommentAdapter(this, comments);
        list.setAdapter(adapter);
    }
}
