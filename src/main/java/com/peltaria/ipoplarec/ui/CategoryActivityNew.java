/*
 * Shows a two-level category list, parsed from a JSON response into TypeP entries held in pTypes.
 * A CategoryListViewAdapterNew binds those entries to the first ListView and is handed the second
 * one. On start, a response cached in the cateData preferences is parsed if one exists; otherwise
 * the category URL is fetched. The search image and the no-record view both start a fresh fetch. A
 * fetched response is parsed first and is cached only when its status is 1. While parsing, each
 * top-level image is downloaded to a numbered file under external storage.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltaria.ipoplarec.adapter.CategoryListViewAdapterNew;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.MyApplication;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.tutechan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivityNew extends Activity {
    /**
     * listView holds the top-level categories; listview_Second is only passed to the adapter,
     * which is built once and then reused.
     */
    private ListView listView, listview_Second;
    private CategoryListViewAdapterNew adapter;
    private TextView warn_tv;
    private ProgressDialog pd;
    private ImageView search_pic;
    /**
     * Shown after a failed fetch or a non-1 status. Tapping it refetches once, because its click
     * listener removes itself.
     */
    private View norecord;
    /**
     * Cached response, read once in onCreate. json_data uses whether it is empty to decide if
     * images are downloaded unconditionally. It is not updated when a new response is cached, so
     * while it stays empty, each parse downloads every image again.
     */
    private String cate_data;
    /**
     * Backing list of the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private List<TypeP> pTypes = new ArrayList<TypeP>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.category_activity_new);
        MyApplication.getInstance().addActivity(this);
        pd = new ProgressDialog(this);
        pd.setMessage("努力加载中...");
        pd.setCanceledOnTouchOutside(false);
        listView = (ListView) findViewById(R.id.category_list);
        // 得到这个ListView
        listview_Second = (ListView) findViewById(R.id.category_list_Second);
        search_pic = (ImageView) findViewById(R.id.search_pic);
        norecord = findViewById(R.id.norecord);
        warn_tv = (TextView) findViewById(R.id.warn_tv);
        cate_data = CategoryActivityNew.this.getSharedPreferences("cateData",
                MODE_PRIVATE).getString("cate_data", "");
        // A non-empty cache is parsed without any network call; only the search image or the
        // no-record view refreshes it from the server afterwards.
        if (!cate_data.equals("")) {
            json_data(cate_data);
            System.out.println("数据库里的数据");
        } else {
            initData();
            System.out.println("网络下载的数据");
        }
        search_pic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                initData();

            }
        });

    }

    /**
     * Shows the progress dialog unless it is already visible, then issues an asynchronous GET;
     * both the failure and success callbacks dismiss the dialog.
     */
    private void initData() {
        if (!pd.isShowing()) {
            pd.show();
        }
        FinalHttp fh = new FinalHttp();
        fh.get(Constant.CATEGORY, new AjaxCallBack<String>() {

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                warn_tv.setText("网络未连接，连网后点击页面刷新");
                norecord.setVisibility(View.VISIBLE);
                norecord.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        initData();
                        // The listener is dropped after one tap, so further taps start no extra
                        // requests until another failure installs it again.
                        norecord.setOnClickListener(null);
                    }
                });
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                System.out.println(result);
                // Parsing runs before the status check below, so a response with a non-1 status
                // still shows the no-record view but is never written to the cache.
                json_data(result.toString());
                JSONObject resultobj;
                try {
                    resultobj = new JSONObject(result);
                    int status = resultobj.getInt("status");
                    if (status == 1) {
                        CategoryActivityNew.this.getSharedPreferences(
                                "cateData", MODE_PRIVATE).edit()
                                .putString("cate_data", result.toString())
                                .commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

        });
    }

    /**
     * 将网络图片下载至本地
     *
     * @param imageHttpUrl  图片网址
     * @param imageSavePath 本地路径
     */
    private void saveImage(String imageHttpUrl, String imageSavePath) {

        // Starts an asynchronous download to imageSavePath and only logs the result. A failed
        // download leaves no file, so a later parse that runs with a cache present tries it again.
        FinalHttp fh = new FinalHttp();
        fh.download(imageHttpUrl, imageSavePath, new AjaxCallBack<File>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }

            @Override
            public void onSuccess(File t) {
                super.onSuccess(t);

                System.out.println("下载完成：文件路径：" + t.getAbsolutePath());
            }
        });
    }

    /**
     * With status 1, clears pTypes and rebuilds it from datas.class_list; any other status shows
     * the no-record view with a one-shot refetch. A JSONException stops parsing where it occurs,
     * and entries added before it stay in pTypes.
     */
    private void json_data(String json) {
        try {
            JSONObject obj_result = new JSONObject(json);
            int status = obj_result.getInt("status");
            if (status == 1) {
                norecord.setVisibility(View.GONE);
                pTypes.clear();
                JSONObject obj_data = obj_result.getJSONObject("datas");
                System.out.println(json);
                JSONArray array = obj_data.getJSONArray("class_list");
                System.out.println("解析class_list成功");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    TypeP ptype = new TypeP();
                    ptype.setId(obj.getString("gc_id"));
                    ptype.setName(obj.getString("gc_name"));
                    ptype.setPic_url(obj.getString("image"));

                    JSONArray c_array = obj.getJSONArray("child");
                    // 存储图片
                    File sdDir = null;
                    sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
                    String cateImagePath = sdDir.toString() + "/"
                            + Constant.DATA_CATE_NAME;
                    File file = new File(cateImagePath);
                    // mkdirs also creates missing parent directories; it is checked for every
                    // entry, but after the first entry the directory normally exists.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The file name comes from the entry's position, not its id: the third entry
                    // (i = 2) is saved as image2.jpg, so each file belongs to whichever category
                    // sits at that index.
                    cateImagePath = cateImagePath + "/image" + i + ".jpg";
                    File image = new File(cateImagePath);

                    // When no cache was read at start, every image is downloaded; otherwise only
                    // images whose file is missing are downloaded.
                    if (cate_data.equals("")) {
                        System.out.println("存储了图片-----------" + i);
                        saveImage(obj.getString("image"), cateImagePath);
                    } else {
                        if (!image.exists()) {
                            System.out.println("存储了图片-----------" + i);
                            saveImage(obj.getString("image"), cateImagePath);

                        }
                    }
                    List<com.peltaria.ipoplarec.entity.Type> ctype;
                    ctype = ptype.getCtype();
                    // Children are appended to the list returned by getCtype, which is then set
                    // back on the parent.
                    for (int j = 0; j < c_array.length(); j++) {
                        JSONObject child_obj = c_array.getJSONObject(j);
                        com.peltaria.ipoplarec.entity.Type type = new com.peltaria.ipoplarec.entity.Type();
                        type.setId(child_obj.getString("gc_id"));
                        type.setName(child_obj.getString("gc_name"));

                        ctype.add(type);
                    }
                    // 向这个集合中赋值
                    ptype.setCtype(ctype);

                    pTypes.add(ptype);
                    // The adapter is created on the first parsed entry and notified after each
                    // later one, so rows appear one by one within a single parse.
                    if (adapter == null) {
                        adapter = new CategoryListViewAdapterNew(this, pTypes,
                                listview_Second);
                        listView.setAdapter(adapter);

                    } else {
                        adapter.notifyDataSetChanged();
                    }

                }
            } else {
                // Same one-shot retry as the network-failure path, but with the parse-failure
                // message.
                warn_tv.setText(getResources().getString(R.string.json_failed));
                norecord.setVisibility(View.VISIBLE);
                norecord.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        initData();
                        norecord.setOnClickListener(null);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Back is routed to MyCenterActivity.myDialog instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        MyCenterActivity.myDialog(this, null, null);
    }

}
