/*
 * Shows the user's favorite goods in a grid, fetched again in every onResume. getFavorites posts
 * the stored key to the favorites URL. jieXi then turns datas.favorites_list into Goods in goodss
 * and binds a new FavoritesGridAdapter, which also receives the key and the empty-state view.
 * Tapping a cell opens ShoppingDetailsActivity with that item's id.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.peltaria.ipoplarec.adapter.FavoritesGridAdapter;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends Activity {

    private GridView favoritesGrid;
    private View noFavoreites;
    /**
     * Read from the user_info preferences once in onCreate; it is sent with every request and
     * handed to every adapter.
     */
    private String key;
    /**
     * Shared by the grid adapter and the item click handler, so a grid position is used directly
     * as an index into this list.
     */
    private ArrayList<Goods> goodss = new ArrayList<Goods>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.favorites_activity);
        noFavoreites = findViewById(R.id.noFavorites);
        favoritesGrid = (GridView)findViewById(R.id.favorites_grid);
        key = getSharedPreferences("user_info",MODE_PRIVATE).getString("key","");

        favoritesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is taken from goodss at the tapped position, relying on the adapter
                // showing this same list in the same order.
                startActivity(new Intent(FavoritesActivity.this,ShoppingDetailsActivity.class).putExtra("goodsId",goodss.get(position).getId()));
            }
        });

    }

    /**
     * Layout click handler; only the back view does anything.
     */
    public void doClick(View view){
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the grid is reloaded each time the screen
        // becomes visible again.
        getFavorites();
    }

    private void getFavorites() {
        // Cleared before the asynchronous request, not when the response arrives; a shown grid
        // is told at once.
        goodss.clear();
        if (favoritesGrid.getAdapter() != null) {
            ((FavoritesGridAdapter) favoritesGrid.getAdapter()).notifyDataSetChanged();
        }
        String url = Constant.favorites_list();
        AjaxParams params = new AjaxParams("key",key);
        System.out.println(url+params.toString());
        new FinalHttp().post(url, params, new AjaxCallBack<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Toast.makeText(FavoritesActivity.this,getResources().getString(R.string.net_connect_failed),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                System.out.println("访问获取收藏列表接口成功："+result.toString());
                jieXi(result.toString());

            }
        });

    }

    private void jieXi(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Status 0 shows the server's datas.error text and leaves the grid empty; any other
            // status is treated as success.
            if (obj.getInt("status") == 0){
                String error = obj.getJSONObject("datas").getString("error");

                Toast.makeText(FavoritesActivity.this,error,Toast.LENGTH_SHORT).show();
            }else{
                JSONArray favorites_list = obj.getJSONObject("datas").getJSONArray("favorites_list");
                // An empty list swaps the grid for the no-favorites view.
                if (favorites_list.length() == 0) {
                    noFavoreites.setVisibility(View.VISIBLE);
                    favoritesGrid.setVisibility(View.GONE);
                } else {
                    noFavoreites.setVisibility(View.GONE);
                    favoritesGrid.setVisibility(View.VISIBLE);


                    for (int i = 0; i < favorites_list.length(); i++) {

                        // Each entry must carry all six fields; a missing one throws and stops the
                        // loop before the adapter below is bound.
                        String  goods_id = favorites_list.getJSONObject(i).getString("goods_id");
                        String  goods_name = favorites_list.getJSONObject(i).getString("goods_name");
                        String  goods_image_url = favorites_list.getJSONObject(i).getString("goods_image_url");
                        String  goods_price = favorites_list.getJSONObject(i).getString("goods_price");
                        String  old_price = favorites_list.getJSONObject(i).getString("goods_marketprice");
                        String saleNum = favorites_list.getJSONObject(i).getString("goods_salenum");

                        goodss.add(new Goods(goods_id, goods_name, goods_image_url, goods_price,old_price, saleNum));

                    }
                    // A new adapter is bound on every successful load instead of notifying the old
                    // one.
                    favoritesGrid.setAdapter(new FavoritesGridAdapter(FavoritesActivity.this, goodss,key,noFavoreites));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
