/*
 * Lists comments passed in by the starting Intent as a JSON array string under the extra
 * "comment"; nothing is fetched. Each refresh re-parses that same string into comments, the list
 * the CommentViewAdapter was bound to in onCreate, and then stops the spinner.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.peltaria.ipoplarec.adapter.CommentViewAdapter;
import com.peltaria.ipoplarec.entity.Comment;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewActivity extends Activity implements OnRefreshListener {



    private ListView comment_list;
    private View noComment;
    private SwipeRefreshLayout swipe_ly;
    private CommentViewAdapter adater ;
    /**
     * Backing list of the adapter, cleared at the start of every parse.
     */
    private ArrayList<Comment> comments =new ArrayList<Comment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.comment_view_activity);

        comment_list = (ListView)findViewById(R.id.comment_list);
        noComment = findViewById(R.id.noComment);
        ((TextView)findViewById(R.id.warn_tv)).setText("暂时还没有评论");
        swipe_ly = (SwipeRefreshLayout)findViewById(R.id.swipe_ly);
        swipe_ly.setColorScheme(R.color.index22, R.color.index11, R.color.index11, R.color.index11);
        swipe_ly.setOnRefreshListener(this);

        adater = new CommentViewAdapter(CommentViewActivity.this,comments);
        comment_list.setAdapter(adater);

        // Parsing is synchronous, so the spinner is shown and hidden within this one call.
        onRefresh();

    }

    /**
     * Every array element must carry all six fields read below. getString throws on a missing
     * field, which ends the loop at that element.
     */
    private void jieXiComment(String json) {
        comments.clear();

        try {
            JSONArray arr = new JSONArray(json);
            // An empty array sets a transparent background in place of the white one set by
            // onRefresh; the list is already empty after the clear.
            if (arr.length() == 0 ){
                swipe_ly.setBackgroundColor(getResources().getColor(R.color.transparent));
            }else {

                for (int i = 0; i < arr.length(); i++) {

                    JSONObject commentObj = arr.getJSONObject(i);
                    String geval_isanonymous = commentObj.getString("geval_isanonymous");
                    String geval_frommembername = commentObj.getString("geval_frommembername");
                    String geval_scores = commentObj.getString("geval_scores");
                    String geval_content = commentObj.getString("geval_content");
                    String geval_addtime = commentObj.getString("geval_addtime");
                    String member_avatar = commentObj.getString("member_avatar");
                    comments.add(new Comment(member_avatar, geval_isanonymous, geval_frommembername, geval_scores, geval_content, geval_addtime));
                }
            }
            swipe_ly.setRefreshing(false);
            adater.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
            // The comments read before the bad one are shown.
            swipe_ly.setRefreshing(false);
            adater.notifyDataSetChanged();
        }
    }

    /**
     * Click handler named in the layout; any view that uses it closes the screen.
     */
    public void doClick(View view){
        finish();
    }

    @Override
    public void onRefresh() {
        swipe_ly.setRefreshing(true);
        swipe_ly.setBackgroundColor(getResources().getColor(R.color.white));

        jieXiComment(getIntent().getStringExtra("comment"));
    }



}
