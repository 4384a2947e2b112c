/*
 * Lists a product's spec categories, each as a name label above a grid of choices, and tracks one
 * chosen index per category in checkIndex. Each choice is a String array whose [0] is its id and
 * [1] its label. Tapping a choice records it and redraws the list. It then refreshes the goods
 * name and price text through ShoppingDetailsActivity.getNewGoods, passing 1 for the name and 2
 * for the price.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltaria.ipoplarec.DIY.MyGridView;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

public class SpecListAdapter extends BaseAdapter {

  private Context context;
  private ArrayList<String> spec_name = new ArrayList<String>();
  public ArrayList<ArrayList<String[]>> specs;
  private TextView goods_name;
  private TextView goods_price;

  // 每个规格的选中下标
  public int[] checkIndex;

  public SpecListAdapter(Context context, ArrayList<String> spec_name,
      ArrayList<ArrayList<String[]>> specs,
      TextView goods_name, TextView goods_price,String[] checkSpecId) {

    this.context = context;
    this.spec_name = spec_name;
    this.specs = specs;
    this.goods_name=goods_name;
    this.goods_price=goods_price;

    // 初始化选中下标数组，长度为规格的个数
    checkIndex = new int[specs.size()];
    // 为每个规格的选中状态赋值
    for (int i = 0; i < specs.size(); i++) {
      // 找到当前规格的选中值的下标
      for (int n = 0; n < specs.get(i).size(); n++) {
        String specId=specs.get(i).get(n)[0];
        
        if (specId.equals(checkSpecId[i])) {
          checkIndex[i] = n;
          System.out.println("选中的规格下标："+n);
        }
          
      }
    }

  }

  @Override
  public int getCount() {
    return specs.size();
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // A new row is inflated on every call, with a new GridViewAdapter bound to this category's
    // position.
    convertView =
        LayoutInflater.from(context).inflate(R.layout.shopping_details_spec,
            null);

    TextView specName = (TextView) convertView.findViewById(R.id.specName);
    MyGridView specGrid = (MyGridView) convertView.findViewById(R.id.specGrid);

    specName.setText(spec_name.get(position) + "：");
    specGrid.setAdapter(new GridViewAdapter(position));

    return convertView;
  }

  // GridView里面的适配器
  class GridViewAdapter extends BaseAdapter {
    /**
     * Category position, used to index both specs and checkIndex.
     */
    private int index;

    public GridViewAdapter(int index) {
      this.index = index;
    }

    @Override
    public int getCount() {
      return specs.get(index).size();
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      
      // Each cell is a new TextView. The chosen cell gets spec_bg1 and the text_font color, and
      // the others get spec_bg2.
      TextView tv = new TextView(context);
      
      tv.setText(specs.get(index).get(position)[1]);
      tv.setGravity(Gravity.CENTER);
      
      // 若当前规格是选中项
      if (checkIndex[index] == position) {
        tv.setBackgroundResource(R.drawable.spec_bg1);
        tv.setTextColor(context.getResources().getColor(R.color.text_font));
      }
      else
        tv.setBackgroundResource(R.drawable.spec_bg2);
      
      tv.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          
          // notifyDataSetChanged on the outer adapter rebuilds every row and its grid, and that is
          // what moves the highlight.
          checkIndex[index]=position;
          
          //广播数据改变
          SpecListAdapter.this.notifyDataSetChanged();
          
          //重新设置名称
          goods_name.setText(ShoppingDetailsActivity.getNewGoods(SpecListAdapter.this,1));
          //重新设置价格
          goods_price.setText("￥"+ShoppingDetailsActivity.getNewGoods(SpecListAdapter.this,2));
        }
      });

      return tv;
    }
}

}
