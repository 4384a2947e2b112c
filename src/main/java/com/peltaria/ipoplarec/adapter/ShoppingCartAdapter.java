/*
 * Shows a shopping cart in an expandable list, with one group per shop name and one child row per
 * goods item, and keeps the price of the ticked items in a TextView the caller supplies. Tick
 * state lives in goodssIsCheck, a nested list shaped like goodss. goods holds the ticked items for
 * checkout, total_price holds the ticked sum and zhongJia holds the whole-cart sum. The all-check
 * box, each row's check box, and the plus, minus and delete buttons change these together.
 * Quantity changes and deletions go to the server first, with pd showing, and the local lists and
 * sums change only in the success callback.
 */
package com.peltaria.ipoplarec.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.ui.ShoppingDetailsActivity;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartAdapter extends BaseExpandableListAdapter {
  private Context context;
  private ArrayList<String> shopName;
  private ArrayList<ArrayList<Goods>> goodss;
  /**
   * Sum of unit price times quantity over the ticked rows, shown with two decimals in
   * total_price_tv.
   */
  private float total_price = 0;
  private TextView total_price_tv;
  private CheckBox allCheck;
  /**
   * delGoods shows this view when goodss becomes empty, so the owner must assign it before any
   * deletion succeeds.
   */
  public View cart_null;
  // The owner's shop ids, one per group, which lose a group together with goodss and shopName.
  public ArrayList<String> shopIds;
  /**
   * Sum of price times quantity over every item in the cart, as passed in and then kept current by
   * quantity changes and deletions. When the ticked total equals it to the cent, everything is
   * ticked.
   */
  private float zhongJia;
  /**
   * Shown before each request and dismissed in the request callbacks or on an early return.
   */
  private ProgressDialog pd;
  private FinalBitmap fb;

  // 每个商品是否选中
  private ArrayList<ArrayList<Boolean>> goodssIsCheck = new ArrayList<ArrayList<Boolean>>();

  /**
   * Keeps the caller's lists by reference, not as copies, so the removals delGoods makes also
   * appear in them.
   */
  public ShoppingCartAdapter(Context context, ArrayList<String> shopName,
      ArrayList<ArrayList<Goods>> goodss, TextView total_price_tv,
      CheckBox allCheck, float zhongJia, ProgressDialog pd) {

    this.context = context;
    this.shopName = shopName;
    this.goodss = goodss;
    this.total_price_tv = total_price_tv;
    this.allCheck = allCheck;
    this.zhongJia = zhongJia;
    this.pd = pd;

    // 全选点击事件
    allCheckClickListenner();

    // 价格清空
    total_price_tv.setText("￥0.00");

    fb = FinalBitmap.create(context);

    // 为每个商品添加选中状态（传过来的是一个二维数组）
    for (int i = 0; i < goodss.size(); i++) {
      ArrayList<Boolean> goodsIsCheck = new ArrayList<Boolean>();
      for (int n = 0; n < goodss.get(i).size(); n++) {
        goodsIsCheck.add(false);
      }
      goodssIsCheck.add(goodsIsCheck);
    }

  }

  // 保存要结算的商品集合
  private ArrayList<Goods> goods = new ArrayList<Goods>();

  // 对外抛出：要结算的商品集合
  public ArrayList<Goods> get_goods() {
    return goods;
  }

  // 全选点击事件
  private void allCheckClickListenner() {
    // An OnClickListener fires only on user taps, so the setChecked calls elsewhere in this
    // adapter tick or untick the box without running this code again.
    allCheck.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // 定义结算商品集合
        goods.clear();

        System.out.println("全选状态：" + allCheck.isChecked());
        // 当全选x按钮被点击点击时
        if (allCheck.isChecked()) {
          // 总价格重新赋值
          total_price = zhongJia;
          goods.clear();

          for (int i = 0; i < goodss.size(); i++) {
            goods.addAll(goodss.get(i));
          }
          allIsCheck(true);
        }
        // 当全选x按钮被取消点击时
        else {
          total_price = 0;
          allIsCheck(false);
        }
        // 价钱重新赋值
        total_price_tv.setText("￥" + String.format("%.2f", total_price));

        // 适配器刷新数据
        notifyDataSetChanged();

      }

      // Overwrites every flag in goodssIsCheck but not the check boxes themselves, which take the
      // new state on the next bind.
      private void allIsCheck(boolean isChecked) {
        for (int i = 0; i < goodss.size(); i++) {
          for (int n = 0; n < goodss.get(i).size(); n++) {
            goodssIsCheck.get(i).set(n, isChecked);
          }
        }
      }
    });
  }

  /**
   * Clears the minus, add and delete click listeners so repeated taps do not send more requests
   * while a quantity change is pending. setListeners attaches them again when the reply arrives.
   */
  private void clearListeners(final View minus, final View add,
      final CheckBox checkBox, final View del) {
    // 减商品
    minus.setOnClickListener(null);

    // 加商品
    add.setOnClickListener(null);

    // 选中商品
    checkBox.setOnClickListener(null);

    // 删除商品
    del.setOnClickListener(null);

  }

  /**
   * 各控件的点击事件
   * 
   * @param minus
   *          按钮：-商品
   * @param count
   *          数量
   * @param add
   * @param checkBox
   * @param del
   * @param groupPosition
   * @param childPosition
   */
  private void setListeners(final View minus, final TextView count,
      final View add, final CheckBox checkBox, final View del,
      final int groupPosition, final int childPosition) {
    // 减商品
    minus.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        pd.show();

        // 当前商品的数量
        int num = Integer.parseInt(count.getText().toString().trim());
        // A quantity of 1 is the floor: no request is sent, and the dialog that was just shown is
        // dismissed at once.
        if (num <= 1) {

          Toast.makeText(context, "亲！不能再少啦", Toast.LENGTH_SHORT).show();
          pd.dismiss();
        } else {
          // 改数量
          setShuLiang(num - 1, 0, minus, count, add, checkBox, del,
              groupPosition, childPosition);
        }

      }
    });

    // 加商品
    add.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        pd.show();

        // 当前商品的数量
        int num = Integer.parseInt(count.getText().toString().trim());
        // 99 is the ceiling: a tap at 98 requests 99, and a tap at 99 only shows the message.
        if (num >= 99) {

          Toast.makeText(context, "亲！不能再多啦", Toast.LENGTH_SHORT).show();
          pd.dismiss();
        } else {
          // 改数量
          setShuLiang(num + 1, 1, minus, count, add, checkBox, del,
              groupPosition, childPosition);
        }

      }
    });

    // 该商品是否选中
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton comp, boolean isChecked) {

        // The displayed count is written into the item. goods holds these same Goods objects, so
        // the checkout list carries the current quantity.
        int num = Integer.parseInt(count.getText().toString().trim());

        // 设置商品的数量，保存商品信息，待生成订单使用
        goodss.get(groupPosition).get(childPosition).setNum(num + "");

        // 当前商品被选中
        if (isChecked == true) {
          // 保存该商品选中
          goodssIsCheck.get(groupPosition).set(childPosition, true);
          // 加上总价钱
          total_price += (Float.parseFloat(goodss.get(groupPosition)
              .get(childPosition).getPrice()))
              * num;

          // 保存商品到结算集合里
          goods.add(goodss.get(groupPosition).get(childPosition));

          // 判断用户是否全部选中
          if (Math.round(total_price * 100) == Math.round(zhongJia * 100))
            allCheck.setChecked(true);
        }
        // 当前商品被取消选中
        else {
          // 保存该商品被取消选中
          goodssIsCheck.get(groupPosition).set(childPosition, false);
          // 减去总价钱
          total_price -= (Float.parseFloat(goodss.get(groupPosition)
              .get(childPosition).getPrice()))
              * num;

          // 从结算集合里删除该商品
          manage_checkedGoods(2, groupPosition, childPosition, null);

          // 取消全选x的点击状态
          allCheck.setChecked(false);
        }

        // 价格重新赋值
        // Kept to the cent, so the float sum of nothing ticked shows ￥0.00, not ￥-0.00.
        total_price = Math.round(total_price * 100) / 100f;
        total_price_tv.setText("￥" + String.format("%.2f", total_price));
      }
    });

    // 删除商品
    del.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // 弹框提示是否删除
        AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示！")
            .setMessage("确认删除该商品吗？")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The dialog appears only after the user confirms, and delGoods dismisses it in
                // its callbacks.
                pd.show();

                // 删除该商品
                delGoods(groupPosition, childPosition, count, checkBox);
              }
            }).setNegativeButton("不删", null).create();
        // Only the buttons close the prompt; a tap outside it does not.
        ad.setCanceledOnTouchOutside(false);
        ad.show();

      }
    });

    // 数量的点击事件（不做处理）
    count.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

      }
    });

  }

  /**
   * Sends a new quantity for one cart line. status 0 marks a decrease and 1 an increase, and this
   * decides the sign of the price change applied on success. Each tap moves the quantity by
   * exactly one, so exactly one unit price is added or subtracted.
   */
  protected void setShuLiang(final int num, final int status, View minus,
      TextView count, View add, CheckBox checkBox, View del, int groupPosition,
      int childPosition) {

    // 点击事件阻断
    clearListeners(minus, add, checkBox, del);

    // 访问接口：修改商品数量
    String url = Constant.cart_edit_quantity();
    AjaxParams params = new AjaxParams();

    // 服务器的key
    String key = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        .getString("key", "");
    // The key comes from the user_info preferences and is an empty string when none is stored. The
    // line is identified by its cart id, not its goods id.
    params.put("key", key);
    params.put("cart_id", goodss.get(groupPosition).get(childPosition)
        .getCartId());
    params.put("quantity", num + "");

    // Both callbacks attach the listeners again and dismiss pd, so the row becomes usable again
    // whatever the outcome.
    new FinalHttp().post(url, params, new AjaxCallBack<String>() {

      @Override
      public void onFailure(Throwable t, int errorNo, String strMsg) {
        Toast.makeText(context, "修改数量失败，请检查网络", Toast.LENGTH_SHORT).show();
        setListeners(minus, count, add, checkBox, del, groupPosition, childPosition);
        pd.dismiss();
      }

      @Override
      public void onSuccess(String t) {
        System.out.println("访问修改商品数量接口成功：" + t.toString());
        try {
          JSONObject jsonObject = new JSONObject(t.toString());
          // Only status 1 changes local state. Any other status leaves the count, num and both
          // sums as they were.
          int resultStatus = jsonObject.getInt("status");

          // status=1
          if (resultStatus == 1) {

            count.setText(num + "");
            // 保存商品数量，待生成订单使用
            goodss.get(groupPosition).get(childPosition).setNum(num + "");

            // 改变价格
            float price =
                Float.parseFloat(goodss.get(groupPosition).get(childPosition)
                    .getPrice());

            // 所有商品价钱重新赋值
            if (status == 0) {// 减
              // Worked case: with price 12.50 and the count going from 3 to 2, 12.50 comes off
              // zhongJia, and also off total_price when the row is ticked.
              zhongJia = zhongJia - price;
            } else {// 加
              zhongJia = zhongJia + price;
            }

            // 该商品被选中，重新计算选中商品的总价
            if (checkBox.isChecked()) {
              // 减
              if (status == 0) {
                total_price = total_price - price;
                total_price_tv.setText("￥"
                    + String.format("%.2f", total_price));
              }
              // 加
              else {
                total_price = total_price + price;
                total_price_tv.setText("￥"
                    + String.format("%.2f", total_price));
              }

              // 重新赋值已选中商品的数量
              manage_checkedGoods(1, groupPosition, childPosition,
                  num + "");
            }
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Restores the listeners removed by clearListeners before the request, whatever the answer.
        setListeners(minus, count, add, checkBox, del, groupPosition,
            childPosition);
        pd.dismiss();

      }
    });

  }

  /** 删除商品 */
  private void delGoods(final int groupPosition, final int childPosition,
      final TextView count, final CheckBox checkBox) {

    // 获取key
    String key = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        .getString("key", "");

    // 设置访问参数
    AjaxParams params = new AjaxParams();
    params.put("key", key);
    // Deletion is keyed by goods id, unlike the quantity change, which sends cart_id.
    params.put("goods_id", goodss.get(groupPosition).get(childPosition).getId());

    // 访问删除商品接口
    new FinalHttp().post(Constant.cart_del(), params,
        new AjaxCallBack<String>() {

          @Override
          public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            Toast.makeText(context, "删除失败，请检查网络！", Toast.LENGTH_SHORT).show();
            pd.dismiss();
          }

          @Override
          public void onSuccess(String t) {
            super.onSuccess(t);
            System.out.println("购物车删除商品成功：" + t.toString());
            try {
              JSONObject obj = new JSONObject(t.toString());
              // A refused deletion leaves the item, which stays in the server's cart.
              if (1 != obj.getInt("status")) {
                Toast.makeText(context, obj.getJSONObject("datas").getString("error"),
                    Toast.LENGTH_SHORT).show();
                pd.dismiss();
                return;
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();

            // 删除checkBox状态
            goodssIsCheck.get(groupPosition).remove(childPosition);
            // When a shop's last flag is removed, its whole list of flags goes too. This keeps
            // goodssIsCheck in the same shape that goodss takes a few steps later.
            if (goodssIsCheck.get(groupPosition).size() == 0) {
              goodssIsCheck.remove(groupPosition);
            }

            // 该商品总价
            float goodsTotalPrice =
                Float.parseFloat(goodss.get(groupPosition).get(childPosition)
                    .getPrice())
                    * Float.parseFloat(goodss.get(groupPosition)
                        .get(childPosition).getNum());

            // 所有商品总价
            zhongJia -= goodsTotalPrice;

            // 若减去的商品被选中
            if (checkBox.isChecked()) {
              // 重新计算选中商品的总价，并显示
              total_price -= goodsTotalPrice;
              // Rounded to the cent after subtracting the line total, e.g. price 8.00 with
              // quantity 3 takes 24.00 off both sums. manage_checkedGoods must run before the item
              // leaves goodss, because it looks the id up there by position.
              total_price = Math.round(total_price * 100) / 100f;
              total_price_tv
                  .setText("￥" + String.format("%.2f", total_price));

              // 从结算集合中移除该商品
              manage_checkedGoods(2, groupPosition, childPosition, null);
            }

            // 删除该商品
            goodss.get(groupPosition).remove(childPosition);

            // 若该商户没有商品了，则删除该组的信息
            if (goodss.get(groupPosition).size() == 0) {
              // An emptied shop loses its entry in goodss, shopName and shopIds at the same index,
              // so group positions stay aligned across all three lists.
              goodss.remove(groupPosition);
              shopName.remove(groupPosition);
              shopIds.remove(groupPosition);
            }

            // 判断用户是否已经全选
            if (Math.round(total_price * 100) == Math.round(zhongJia * 100))
              allCheck.setChecked(true);

            // 刷新适配器
            notifyDataSetChanged();

            System.out.println("所有商品的总价：" + zhongJia);

            // With no groups left, the empty-cart view is shown.
            if (goodss.size() == 0)
              cart_null.setVisibility(View.VISIBLE);

            pd.dismiss();
          }
        });
  }

  /**
   * 编辑结算集合
   * 
   * @param mode
   *          1：改数量；2：删除；
   * @param groupPosition
   * @param childPosition
   */
  protected void manage_checkedGoods(int mode, int groupPosition,
      int childPosition, String num) {
    // Reads the id from goodss, so it must be called while the item is still there. Only the first
    // Goods in goods with that id is changed or removed. The loop stops right away, so a removal
    // never shifts the elements still being iterated.
    String goodsId = goodss.get(groupPosition).get(childPosition).getId();

    for (int i = 0; i < goods.size(); i++) {
      if (goods.get(i).getId().equals(goodsId)) {
        if (mode == 1) {
          // 改数量：设置该商品新的数量
          goods.get(i).setNum(num);
          System.out.println("该商品数量为：" + goods.get(i).getNum());
        } else if (mode == 2) {
          // 删除：删除该商品
          goods.remove(i);
        }
        break;
      }
    }
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return goodss.get(groupPosition).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Child ids are positions within the group, not goods ids.
    return childPosition;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition,
      boolean isLastChild, View convertView, ViewGroup parent) {

    Holder holder;
    // Inflates the row and caches its views in a Holder on the first use; reused rows take the
    // Holder from the tag.
    if (convertView == null) {
      holder = new Holder();
      convertView = LayoutInflater.from(context).inflate(
          R.layout.shopping_cart_item, null);

      holder.pic = (ImageView) convertView.findViewById(R.id.pic);// 图片
      holder.goods_name = (TextView) convertView.findViewById(R.id.goods_name);// 商品名称
      holder.price = (TextView) convertView.findViewById(R.id.price);// 单价
      holder.minus = (ImageView) convertView.findViewById(R.id.minus);// 商品：-
      holder.count = (TextView) convertView.findViewById(R.id.count);// 数量
      holder.add = (ImageView) convertView.findViewById(R.id.add);// 商品：+
      holder.del = (ImageView) convertView.findViewById(R.id.del);// 删除
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);// 选中

      convertView.setTag(holder); // 绑定ViewHolder对象
    } else
      holder = (Holder) convertView.getTag();// 取出ViewHolder对象

    // 设置CheckBox的状态
    holder.checkBox.setOnCheckedChangeListener(null);
    // The change listener was cleared just above, so restoring the saved state on a reused row
    // does not add or subtract its price again. setListeners attaches it afresh.
    if (goodssIsCheck.get(groupPosition).get(childPosition)) {
      holder.checkBox.setChecked(true);
    } else
      holder.checkBox.setChecked(false);

    // 点击事件
    setListeners(holder.minus, holder.count, holder.add, holder.checkBox,
        holder.del, groupPosition, childPosition);

    // 设置图片的值
    fb.display(holder.pic, goodss.get(groupPosition).get(childPosition)
        .getPicurl());
    // 设置商品名称
    holder.goods_name.setText(goodss.get(groupPosition).get(childPosition)
        .getName());
    // 设置商品单价
    holder.price.setText("￥"
        + goodss.get(groupPosition).get(childPosition).getPrice());
    // 设置数量
    holder.count.setText(goodss.get(groupPosition).get(childPosition).getNum());

    System.out.println("店铺" + groupPosition + "的第" + childPosition + "个商品的价格："
        + goodss.get(groupPosition).get(childPosition).getPrice());

    // 跳转到商品详情页面
    holder.pic.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Tapping the picture or the name opens the detail screen with the goods id in the goodsId
        // extra.
        context.startActivity(new Intent(context,
            ShoppingDetailsActivity.class).putExtra("goodsId", goodss.get(
            groupPosition).get(childPosition).getId()));
      }
    });
    holder.goods_name.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        context.startActivity(new Intent(context,
            ShoppingDetailsActivity.class).putExtra("goodsId", goodss.get(
            groupPosition).get(childPosition).getId()));
      }
    });

    return convertView;
  }

  // ViewHolder
  private class Holder {
    ImageView pic;// 图片
    TextView goods_name;// 商品名称
    TextView price;// 单价
    ImageView minus;// 商品：-
    TextView count;// 数量
    ImageView add;// 商品：+
    ImageView del;// 删除
    CheckBox checkBox;// 选中
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return goodss.get(groupPosition).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return goodss.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    // The group count follows goodss, so shopName and shopIds must have the same length for
    // getGroupView to find each name.
    return goodss.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded,
      View convertView, ViewGroup parent) {
    // A fresh group view is inflated on every call; convertView is not reused.
    convertView =
        LayoutInflater.from(context).inflate(R.layout.shopping_cart_group,
            null);

    TextView tv = (TextView) convertView.findViewById(R.id.shopName);
    tv.setText("店铺名称：" + shopName.get(groupPosition));

    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    // The ids are positions, which shift when a line or shop is deleted.
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

}
